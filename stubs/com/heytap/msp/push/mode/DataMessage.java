// Stand-in for the OPPO/heytap push SDK's data message, not the real SDK.
package com.heytap.msp.push.mode;

public class DataMessage {
}
