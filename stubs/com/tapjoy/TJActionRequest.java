// Stand-in for the Tapjoy SDK (com.tapjoy.TJActionRequest). The app calls none of its methods.
package com.tapjoy;

public interface TJActionRequest {
}
