/*
 * Result record for an update-all request; the constructor copies a request id, success flag and
 * error reason into public fields.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

public class ExtinfoUpdateAllResultData {
    public String requestId;
    public boolean result;
    public String errorReason;

    public ExtinfoUpdateAllResultData(
            String requestId,
            boolean result,
            String errorReason
    ){
        this.requestId = requestId;
        this.result = result;
        this.errorReason = errorReason;

    }
}
