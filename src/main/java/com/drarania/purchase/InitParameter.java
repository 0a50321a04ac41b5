/*
 * Carries PurchaseManager.init's settings, built through the nested Builder, whose constructor
 * takes the one value it requires, the Activity. The fields are package-private and read directly
 * by PurchaseManager and PurchaseDispatcher. build checks nothing, so any setter never called
 * leaves its field null or false.
 */
package com.drarania.purchase;

import android.app.Activity;

import com.drarania.purchase.event.IEventListener;

import java.util.List;

/**
 * What PurchaseManager.init needs: the product ids of each type, the callbacks, and the
 * production id that goes with every purchase event.
 */
public class InitParameter {
    /**
     * Context for the BillingClient that init builds.
     */
    final Activity activity;
    final String productionId;
    final boolean showLog;
    final List<String> inAppProductList;
    /**
     * Must be set before any buy: PurchaseDispatcher.buy calls contains on it to choose SUBS over
     * INAPP.
     */
    final List<String> subsProductList;
    /**
     * Called with no null check once a kept pending purchase is seen paid, so it must be set
     * whenever a buy can end pending.
     */
    final PendingPurchaseFinishCallback pendingPurchaseFinishCallback;
    /**
     * Called with no null check when the connection setup ends.
     */
    final ConnectedCallback connectedCallback;
    /**
     * Called with no null check for every buy's event.
     */
    final IEventListener eventListener;

    private InitParameter(Builder builder) {
        activity = builder.activity;
        productionId = builder.productionId;
        showLog = builder.showLog;
        // The lists are kept by reference, not copied, so later changes made through the caller's
        // list show here too.
        inAppProductList = builder.inAppProductList;
        subsProductList = builder.subsProductList;
        pendingPurchaseFinishCallback = builder.pendingPurchaseFinishCallback;
        connectedCallback = builder.connectedCallback;
        eventListener = builder.eventListener;
    }

    public static class Builder {
        private final Activity activity;
        private String productionId;
        private boolean showLog;
        private List<String> inAppProductList;
        private List<String> subsProductList;
        private PendingPurchaseFinishCallback pendingPurchaseFinishCallback;
        private ConnectedCallback connectedCallback;
        private IEventListener eventListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setProductionId(String productionId) {
            this.productionId = productionId;
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            this.showLog = showLog;
            return this;
        }

        public Builder setInAppProductList(List<String> inAppProductList) {
            this.inAppProductList = inAppProductList;
            return this;
        }

        public Builder setSubsProductList(List<String> subsProductList) {
            this.subsProductList = subsProductList;
            return this;
        }

        public Builder setPendingPurchaseFinishCallback(PendingPurchaseFinishCallback pendingPurchaseFinishCallback) {
            this.pendingPurchaseFinishCallback = pendingPurchaseFinishCallback;
            return this;
        }

        public Builder setConnectedCallback(ConnectedCallback connectedCallback) {
            this.connectedCallback = connectedCallback;
            return this;
        }

        public Builder setEventListener(IEventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        public InitParameter build() {
            return new InitParameter(this);
        }
    }
}
