/*
 * Holds one API reply about installed packages as three public strings: a result, an error code
 * and an error reason, each with a plain getter and setter. Any of them may be null, and toString
 * quotes each one, so a null field prints as 'null'.
 */
package com.quavitec.intelligent.privacy.sentinel.api.responses;

public class InstalledPackagesApiResponse {

    public String result;

    public String errorCode;

    public String errorReason;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "InstalledPackagesApiResponse{" +
                "result='" + result + '\'' +
                ", errorCode='" + errorCode + '\'' +
                ", errorReason='" + errorReason + '\'' +
                '}';
    }

}
