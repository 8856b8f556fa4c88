/*
 * Stand-in for the store's billing service, which is not rebuilt here. It answers
 * unpaid: billing is supported, nothing is owned, and the buy intent it hands out
 * never completes a purchase by itself. Only a test's own call to setOwned marks
 * an item as owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESPONSE_OK = 0;

    private final Context mContext;
    private final ArrayList<String> mOwnedSkus = new ArrayList<String>();

    public StandInBillingService(Context context) {
        mContext = context;
    }

    public void setOwned(String sku) {
        mOwnedSkus.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESPONSE_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku)
                .putExtra("DEVELOPER_PAYLOAD", developerPayload);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESPONSE_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchaseData = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : mOwnedSkus) {
            // Each purchase is JSON with productId alone and an empty signature, whereas the
            // store's billing service returns signed data that also carries the order, token, time
            // and developer payload.
            purchaseData.add("{\"productId\":\"" + sku + "\"}");
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESPONSE_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(mOwnedSkus));
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
        result.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
        return result;
    }
}
