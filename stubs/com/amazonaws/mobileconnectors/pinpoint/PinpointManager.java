// Stand-in for AWS Pinpoint (not served): MyApplication only holds a field of this type.
package com.amazonaws.mobileconnectors.pinpoint;

public class PinpointManager {
}
