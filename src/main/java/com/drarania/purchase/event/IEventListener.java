/*
 * Receives each named purchase event with its parameter Bundle.
 */
package com.drarania.purchase.event;

import android.os.Bundle;

public interface IEventListener {
    void sendEvent(String eventName, Bundle params);
}
