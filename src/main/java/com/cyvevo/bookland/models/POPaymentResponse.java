/*
 * Parses a payment response given as a map of strings into integer result, code and status fields.
 * When is3DSAuthRequired holds, it also keeps the transaction id and the pareq, pd and acsurl
 * values. Keys are lowercased before lookup, so the sender's key case does not matter. A bad
 * transaction id is reported as JSONException, and the no-argument constructor leaves every field
 * at its default for the setters to fill.
 */
package com.cyvevo.bookland.models;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class POPaymentResponse {
    /* Values of the "code" */    
    public final static int ERROR_CODE_PDS_REQUIRED = 6001;
    
    /* Values of the "status" */
    public final static int STATUS_CODE_PENDING = 0;
    public final static int STATUS_CODE_PREAUTHORIZED = 1;
    public final static int STATUS_CODE_DECLINED = 2;
    
    public final static String STATUS_PENDING = "Pending";
    public final static String STATUS_PREAUTHORIZED = "PreAuthorized";
    public final static String STATUS_DECLINED = "Declined";

    /* Values of the "result" */
    public final static int RESULT_OK = 0;
    public final static int RESULT_ERROR = 1;
    
    private long transactionId;     /* Transaction ID */
    private int result;             /* "OK" or "error" (string from parameter is parsed as integer) */
    private int resultCode;         /* Result code (string from parameter is parsed as integer) */
    private int status;             /* Status of the payment (string from parameter is parsed as integer) */
    private int errorCode;
    
    private String pAReq;           /* Used for 3d Authorization */
    private String pD;
    private String aCSUrl;
    private String orderId;
    
    public POPaymentResponse() {
        
    }
    
    /**
     * Keys are copied into a new map in lowercase form, so if two keys differ only in case, the
     * one iterated last wins. The result, code and status keys must be present: a missing one ends
     * in a NullPointerException, and a non-numeric code ends in a NumberFormatException.
     */
    public POPaymentResponse(Map<String, String> params) throws JSONException {
        // lowercase the keys
        HashMap<String, String> lowerCaseKeys = new HashMap<String, String>();
        for (String key : params.keySet()) {
            String value = params.get(key);
            
            lowerCaseKeys.put(key.toLowerCase(), value);
        }
        
        params = lowerCaseKeys;
        
        // Any result other than "ok" in any letter case, such as "error", maps to RESULT_ERROR.
        result = ((String) params.get("result")).equalsIgnoreCase("ok") ? RESULT_OK : RESULT_ERROR;
        resultCode = Integer.parseInt((String) params.get("code"));
        
        String statusStr = (String) params.get("status");
        
        // Status text is matched without regard to case, so "pending" and "PENDING" both give
        // STATUS_CODE_PENDING.
        if (statusStr.equalsIgnoreCase("Pending")) {
            status = STATUS_CODE_PENDING;
        } else if (statusStr.equalsIgnoreCase("PreAuthorized")){
            status = STATUS_CODE_PREAUTHORIZED;
        } else if (statusStr.equalsIgnoreCase("Declined")){
            status = STATUS_CODE_DECLINED;
        }

        if (is3DSAuthRequired()) {
            try {
                // The id key takes precedence, and transactionid is read only when id is absent.
                // If neither key is present, transactionId stays 0.
                if (params.get("id") != null) {
                    this.transactionId = Long.parseLong((String) params.get("id"));
                } else if (params.get("transactionid") != null) {
                    this.transactionId = Long.parseLong((String) params.get("transactionid"));
                }
            } catch (NumberFormatException e) {
                throw new JSONException("Could not get transaction id");
            }
            
            // These are null when their keys are absent, and they are left null in any response
            // that does not need 3DS authorization.
            pAReq     = (String) params.get("pareq");
            pD        = (String) params.get("pd");
            aCSUrl    = (String) params.get("acsurl");
        }
    }

    /**
     * True only when the parsed code equals ERROR_CODE_PDS_REQUIRED. The constructor calls this,
     * so resultCode must be set before that call.
     */
    public boolean is3DSAuthRequired() {
        return resultCode == ERROR_CODE_PDS_REQUIRED;
    }
    
    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    public String getpAReq() {
        return pAReq;
    }

    public void setpAReq(String pAReq) {
        this.pAReq = pAReq;
    }

    public String getpD() {
        return pD;
    }

    public void setpD(String pD) {
        this.pD = pD;
    }

    public String getAcsUrl() {
        return aCSUrl;
    }

    public void setAcsUrl(String aCSUrl) {
        this.aCSUrl = aCSUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
