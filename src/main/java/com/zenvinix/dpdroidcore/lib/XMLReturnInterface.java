package com.zenvinix.dpdroidcore.lib;

//This interface allows the class that calls the XML API to get the result back whenever the call comes back.
public interface XMLReturnInterface {
    /**
     * Results arrive as untyped Objects; a receiver must cast them to match XMLCallType.
     */
    void XMLReturning(int XMLCallType, boolean success, String errorMessage, Object objResults, Object extraVals);
}
