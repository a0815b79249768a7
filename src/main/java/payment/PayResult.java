package payment;

import java.util.Map;

/**
 * Result of a payment SDK call, read from its result map: resultStatus ("9000" means paid) and
 * result, the text the payment page returned.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
