/*
 * Manages in-app purchases through the Play Billing client, and hands each completed purchase to
 * the SEMCA server before consuming it in the store. initIAPService must run first, because every
 * other store call dereferences the shared static billingClient. launchIAP stores the target
 * release id and a callback in static fields, then starts the purchase flow. The client's listener
 * then passes the outcome to onPurchasesUpdated, which posts the transaction and calls consumeIAP.
 * restoreIAPs replays owned purchases the same way. Releases whose payment is still pending are
 * kept as a '|'-joined list in shared preferences, so a later update can still be matched.
 */
package it.drabevan.semcaskel.service;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;

import it.drabevan.android.midalib.components.SimpleProgressDialog;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppTheme;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class IAPServiceHelper
{
    /**
     * Shared by all static methods; it is null until initIAPService runs and again after
     * destroyIAPService.
     */
    protected static BillingClient billingClient = null;
    /**
     * Runnable to run after a purchase is consumed. launchIAP and waitForIAP set it; it is cleared
     * when a payment goes pending, when an update fails, or once a matched purchase has been
     * handled.
     */
    protected static Runnable callback;
    /**
     * The separator joins the user id and the release id inside the encoded profile id. releaseId
     * holds the release of the flow in progress and is reset after every OK or already-owned
     * update.
     */
    protected static String profileSeparator = "_", releaseId = null;

    public static void initIAPService(Activity activity)
    {
        // Every purchase update goes to onPurchasesUpdated together with the activity captured
        // here.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener((result, purchases) -> {
            onPurchasesUpdated(activity, result, purchases);
        }).build();
        // Both connection callbacks are empty, so readiness is not tracked and a dropped
        // connection is not re-opened here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
            }

            @Override
            public void onBillingServiceDisconnected()
            {
            }
        });
    }

    public static void destroyIAPService(Activity activity)
    {
        // The null check makes repeated calls harmless.
        if (billingClient != null)
        {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    public static String obfuscateString(String x)
    {
        return Base64.encodeToString(x.getBytes(StandardCharsets.UTF_8), 0);
    }
    public static String unobfuscateString(String x)
    {
        return new String(Base64.decode(x, 0), StandardCharsets.UTF_8);
    }

    /**
     * Decodes the profile id set by launchIAP and splits it at the first separator. For example,
     * "u1_r9" gives the prefix "u1"; if that equals the current profile id, the method returns
     * "r9". With no separator or another user's prefix it returns null. Without account
     * identifiers it falls back to a non-empty developer payload.
     */
    public static String releaseID(Purchase p)
    {
        if (p.getAccountIdentifiers() != null && p.getAccountIdentifiers().getObfuscatedProfileId() != null)
        {
            String x = IAPServiceHelper.unobfuscateString(p.getAccountIdentifiers().getObfuscatedProfileId());
            int i;
            if ((i = x.indexOf(profileSeparator)) < 0)
                return null;
            // Verifico che l'IAP sia dell'account
            if (!x.substring(0, i).equals( SEMCAUser.getUserProfile().getId() ))
                return null;
            return x.substring(i + profileSeparator.length());
        }
        else if (!p.getDeveloperPayload().isEmpty())
            return p.getDeveloperPayload();
        else
            return null;
    }

    /**
     * Only stores the callback, so the next matched purchase update, or a restore for the same
     * release, will run it.
     */
    public static void waitForIAP(Activity activity, String pack, Runnable callback)
    {
        IAPServiceHelper.callback = callback;
    }

    /**
     * Looks up pack as an in-app SKU, and on OK starts the purchase flow. The account id is the
     * encoded user id, and the profile id is the encoded "user_id" pair that releaseID later
     * checks. ITEM_ALREADY_OWNED switches to restoreIAPs for this id; any other code only shows a
     * toast. An exception thrown while building the query, including one caused by a null
     * billingClient, produces the store-unavailable toast.
     */
    public static void launchIAP(Activity activity, String pack, String id, Runnable callback)
    {
        try
        {
            List<String> skuList = new ArrayList<>();
            skuList.add(pack);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, skuDetailsList) -> {
                switch (billingResult.getResponseCode())
                {
                    default:
                        Toast.makeText(activity, R.string.iap_cannot_start, Toast.LENGTH_LONG).show();
                        break;

                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        IAPServiceHelper.callback = callback;
                        IAPServiceHelper.restoreIAPs(activity, id); // Se è tutto ok, callback verrà richiamata
                        break;

                    case BillingClient.BillingResponseCode.OK:
                        IAPServiceHelper.releaseId = id;
                        IAPServiceHelper.callback = callback;
                        // Only the first SKU detail is used, since the query asked for the single
                        // pack.
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).setObfuscatedAccountId( IAPServiceHelper.obfuscateString(SEMCAUser.getUserProfile().getId()) ).setObfuscatedProfileId(IAPServiceHelper.obfuscateString(SEMCAUser.getUserProfile().getId() + IAPServiceHelper.profileSeparator + id)).build();
                        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                        if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
                            Toast.makeText(activity, R.string.iap_cannot_start, Toast.LENGTH_LONG).show();
                        break;
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(activity, R.string.iap_playstore_unaval, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles results from the billing listener. On OK or ITEM_ALREADY_OWNED, pending purchases
     * are recorded. At most one purchase is then processed: the first whose release matches the
     * current flow or was recorded as pending earlier. An empty list leads to a restore instead.
     * Any other response code only drops the callback.
     */
    public static void onPurchasesUpdated(Activity activity, BillingResult billingResult, List<Purchase> purchases)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            if (purchases != null && !purchases.isEmpty())
            {
                for (Purchase purchase : purchases)
                {
                    // A pending payment is stored by release id, so a later update can match it
                    // even after releaseId has been reset.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                    {
                        callback = null;
                        setPurchaseAsPending(purchase, true);
                        continue;
                    }

                    String releaseID = releaseID(purchase);
                    // A purchase is accepted either because it belongs to the flow just launched
                    // or because it was left pending earlier.
                    if (releaseID != null && (releaseID.equals(releaseId) || isPurchasePending(releaseID)))
                    {
                        // Solo il primo prodotto dell'acquisto
                        Iterator<String> skus = purchase.getSkus().iterator();
                        if (skus.hasNext())
                        {
                            String pack = skus.next();
                            String releaseID_ = releaseID;
                            AlertDialog dialog = SimpleProgressDialog.simpleLightProgressDialog(activity, AppTheme.COLOR_ACCENT_R);
                            new Thread(() -> {
                                String result = null;
                                try
                                {
                                    // The wait and the server post run off the UI thread;
                                    // releaseID_ is captured because releaseId is reset before
                                    // this thread runs.
                                    Thread.sleep(1500);
                                    result = SEMCAInterface.postPremiumTx(releaseID_, pack, purchase.getPurchaseToken());
                                }
                                catch (Exception e) { e.printStackTrace(); }

                                String finalResult = result;
                                activity.runOnUiThread(() -> {
                                    dialog.dismiss();
                                    if (finalResult != null)
                                    {
                                        // An empty string means the server accepted the
                                        // transaction, and any other text is a server error. A
                                        // null result means the post threw.
                                        if ("".equals(finalResult))
                                            consumeIAP(activity, purchase, callback);
                                        else
                                            Toast.makeText(activity, R.string.iap_semca_consume_failed, Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(activity, R.string.iap_playstore_unaval, Toast.LENGTH_LONG).show();
                                    // consumeIAP already received the callback's value, so
                                    // clearing the field here does not stop it from running.
                                    callback = null;
                                });
                            }).start();
                        }

                        // Only one purchase is handled per update.
                        break; // Trattato
                    }
                }
            }
            else
                restoreIAPs(activity, releaseId);

            releaseId = null;
        }
        else
            callback = null;
    }

    /**
     * Consumes the purchase token on a background thread. On OK, consumeAsync's listener removes
     * the release from the pending list and runs the callback, if any, on the UI thread. Failures
     * show a toast.
     */
    public static void consumeIAP(Activity activity, Purchase purchase, Runnable callback)
    {
        new Thread(() -> {
            try
            {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                ConsumeResponseListener listener = (billingResult, s) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        setPurchaseAsPending(purchase, false);

                        if (callback != null)
                            activity.runOnUiThread(callback);
                    }
                    else
                        activity.runOnUiThread(() -> Toast.makeText(activity, R.string.iap_store_consume_failed, Toast.LENGTH_LONG).show());
                };
                billingClient.consumeAsync(consumeParams, listener);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.iap_store_consume_failed, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Outcome of a restore, mapped to a toast at the end of restoreIAPs; NO_OP shows nothing
     * because the callback takes over.
     */
    enum RESTORE_RESULT { OK, BILLING_ERROR, EMPTY, SEMCA_ERROR, EXCEPTION, NO_OP }

    public static void restoreIAPs(Activity activity)
    {
        restoreIAPs(activity, null);
    }
    /**
     * Queries owned in-app purchases and, on a background thread, posts every SKU of each
     * non-pending purchase that has a release id, then consumes it. The callback goes only to a
     * purchase whose release id equals onlyIfPack.
     */
    public static void restoreIAPs(Activity activity, String onlyIfPack)
    {
        AlertDialog dialog = SimpleProgressDialog.simpleLightProgressDialog(activity, AppTheme.COLOR_ACCENT_R);

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, purchases) -> {
            new Thread(() -> {
                RESTORE_RESULT finalCode = RESTORE_RESULT.EMPTY;
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    finalCode = RESTORE_RESULT.BILLING_ERROR;
                else if (!purchases.isEmpty())
                {
                    try
                    {
                        for (Purchase purchase : purchases)
                        {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
                                continue;

                            String releaseID = releaseID(purchase);
                            if (releaseID == null)
                                continue;

                            for (String pack : purchase.getSkus())
                            {
                                String result = SEMCAInterface.postPremiumTx(releaseID, pack, purchase.getPurchaseToken());
                                // A null result also counts as an error, since "".equals(null) is
                                // false.
                                if (!"".equals(result))
                                    finalCode = RESTORE_RESULT.SEMCA_ERROR;
                                else if (releaseID.equals(onlyIfPack) && callback != null)
                                {
                                    consumeIAP(activity, purchase, callback);
                                    // Cleared so that only one purchase receives the callback.
                                    callback = null;
                                    finalCode = RESTORE_RESULT.NO_OP;
                                }
                                else
                                    consumeIAP(activity, purchase, null);

                                // The first processed SKU turns EMPTY into OK; an error or NO_OP
                                // is kept. For two SKUs, success then failure ends as SEMCA_ERROR.
                                if (finalCode == RESTORE_RESULT.EMPTY)
                                    finalCode = RESTORE_RESULT.OK;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        finalCode = RESTORE_RESULT.EXCEPTION;
                    }
                }

                RESTORE_RESULT finalCode_ = finalCode;
                activity.runOnUiThread(() -> {
                    dialog.dismiss();
                    switch (finalCode_)
                    {
                        case OK:
                            Toast.makeText(activity, R.string.iap_restore_completed, Toast.LENGTH_LONG).show();
                            break;

                        case EMPTY:
                            Toast.makeText(activity, R.string.iap_restore_nopurch, Toast.LENGTH_LONG).show();
                            break;

                        case NO_OP:
                            break; // Nulla

                        case BILLING_ERROR:
                            Toast.makeText(activity, R.string.iap_playstore_unaval, Toast.LENGTH_LONG).show();
                            break;

                        // Covers SEMCA_ERROR and EXCEPTION.
                        default:
                            Toast.makeText(activity, R.string.iap_semca_consume_failed, Toast.LENGTH_LONG).show();
                            break;
                    }
                });
            }).start();
        });
    }

    // Purchases Pending su SharedPrefs
    public static boolean isPurchasePending(String pack)
    {
        // Any failure reading preferences counts as not pending.
        try { return getPendingPurchases().contains(pack); }
        catch (Exception e) { e.printStackTrace(); }
        return false;
    }
    /**
     * Adds or removes the purchase's release id. Duplicates are not added, and preferences are
     * written only when the list actually changes.
     */
    private static void setPurchaseAsPending(Purchase purchase, boolean pending)
    {
        String prodID = releaseID(purchase);
        List<String> pendingPurchases = getPendingPurchases();

        if (pending)
        {
            if (pendingPurchases.contains(prodID))
                return;
            pendingPurchases.add(prodID);
        }
        else if (pendingPurchases.contains(prodID))
            pendingPurchases.remove(prodID);
        else
            return; // Niente da fare
        savePendingPurchases(pendingPurchases);
    }

    private static final String PENDING_PURCHASES = "pendingPurchases";
    private static List<String> getPendingPurchases()
    {
        // A mutable copy is returned so callers can add and remove entries.
        return new ArrayList<>(Arrays.asList(App.shPrefs.getString(PENDING_PURCHASES, "").split("\\|")));
    }
    private static void savePendingPurchases(List<String> list)
    {
        // apply() writes to disk asynchronously.
        App.shPrefs.edit().putString(PENDING_PURCHASES, TextUtils.join("|", list)).apply();
    }
}
