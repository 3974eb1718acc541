/*
 * Result record for a get-all request: the constructor copies a request id, success flag, error
 * reason and file path into public fields.
 */
package jp.co.velralio.advop.personalization.webapi.resource;

public class ExtinfoGetAllResultData {

    public String requestId;
    public boolean result;
    public String errorReason;
    public String filePath;

    public ExtinfoGetAllResultData(
            String requestId,
            boolean result,
            String errorReason,
            String filePath
    ){
        this.requestId = requestId;
        this.result = result;
        this.errorReason = errorReason;
        this.filePath = filePath;

    }
}
