/*
 * Builds the premium-subscription screen. It connects a Play Billing client; once setup returns
 * OK, it fetches the subscription product id from the app's API, asks Billing for that product's
 * details, shows the monthly price and wires the subscribe button to PaymentActivity. Separately,
 * it loads the benefit text and subscription state from the API and shows a renewal or expiry time
 * for active or cancelled subscriptions. billingClient is assigned before startConnection, and the
 * callbacks reach it through getBillingClient. A tap on the info row opens the store's
 * subscription management page.
 */
package kr.pelvara.common.setting.premium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import kr.pelvara.common.R;
import kr.pelvara.common.payment.PaymentActivity;
import kr.pelvara.common.payment.SubscribeDto;
import kr.pelvara.common.util.ApiClient;
import kr.pelvara.common.util.RxExtensions;
import kr.pelvara.common.util.ToastUtils;

public final class PremiumSubscriptionActivity extends RxAppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_premium);
        // enablePendingPurchases is set before build, and purchase updates go to the no-op
        // listener.
        BillingClient client = BillingClient.newBuilder(this).enablePendingPurchases().setListener(NoOpPurchaseListener.INSTANCE).build();
        Intrinsics.checkExpressionValueIsNotNull(client, "BillingClient.newBuilder…\n                .build()");
        this.billingClient = client;

        client.startConnection(new BillingClientStateListener() {
            // Reconnect when the billing service drops.
            @Override
            public void onBillingServiceDisconnected() {
                // Passing this same listener back means a later successful reconnect calls
                // onBillingSetupFinished again, which reloads the product and price.
                PremiumSubscriptionActivity.getBillingClient(PremiumSubscriptionActivity.this).startConnection(this);
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Intrinsics.checkParameterIsNotNull(billingResult, "billingResult");
                // Any result other than OK shows the cannot_buy toast and closes the screen.
                if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    ToastUtils.show(PremiumSubscriptionActivity.this, R.string.cannot_buy, 0, 2, null);
                    PremiumSubscriptionActivity.this.finish();
                } else {
                    // The product id comes from the server, so the price lookup waits for both
                    // billing setup and this API call to finish.
                    RxExtensions.process$default(ApiClient.getService().getSubscribe(), PremiumSubscriptionActivity.this, new Function1() {
                        @Override
                        public Object invoke(Object value) {
                            onSubscribeLoaded((SubscribeDto)value);
                            return Unit.INSTANCE;
                        }

                        public final void onSubscribeLoaded(SubscribeDto dto) {
                            Intrinsics.checkParameterIsNotNull(dto, "dto");
                            // Asks for exactly one subscription product, of type "subs", matching
                            // the id the server returned.
                            final SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder().setType("subs").setSkusList(CollectionsKt.listOf(dto.getProductId())).build();
                            PremiumSubscriptionActivity.getBillingClient(PremiumSubscriptionActivity.this).querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                                @Override
                                public final void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                    Intrinsics.checkParameterIsNotNull(result, "<anonymous parameter 0>");
                                    // Only the first detail is used; a null or empty list leaves
                                    // productDetails null.
                                    final SkuDetails productDetails = skuDetailsList != null?CollectionsKt.firstOrNull(skuDetailsList):null;
                                    final TextView priceView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewSubscribePrice);
                                    Intrinsics.checkExpressionValueIsNotNull(priceView, "textViewSubscribePrice");
                                    // The price line becomes visible only after Billing answers.
                                    priceView.setVisibility(View.VISIBLE);
                                    String price = productDetails != null ? productDetails.getPrice() : null;

                                    // The text is the price, a slash, then the localized month
                                    // word. For example, a price of "$2.99" with the word "month"
                                    // gives "$2.99/month".
                                    priceView.setText(price + '/' + PremiumSubscriptionActivity.this.getString(R.string.month));
                                    // This class attaches the subscribe button's click listener
                                    // only here, so until Billing answers the button has no
                                    // handler from this code.
                                    final Button subscribeButton = (Button)PremiumSubscriptionActivity.this.findCachedView(R.id.buttonSubscribePremium);
                                    subscribeButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(View it) {
                                            PremiumSubscriptionActivity.this.startActivity(new Intent(PremiumSubscriptionActivity.this, PaymentActivity.class));
                                        }
                                    });
                                }
                            });
                        }
                    }, null, 4, null);
                }

            }
        });
        // These run right after startConnection returns; the billing callbacks arrive later.
        this.setTitle(R.string.premium_info);
        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            // Zero elevation removes the action-bar shadow. The Up arrow shows android.R.id.home,
            // which onOptionsItemSelected handles.
            actionBar.setElevation(0.0F);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Runs alongside billing setup and does not depend on it. Unlike the price request, it
        // goes through processNoAlert.
        RxExtensions.processNoAlert$default(ApiClient.getService().getSubscribeBenefit(), this, new Function1() {

            public final void onBenefitLoaded(SubscribeBenefitDto it) {
                Intrinsics.checkParameterIsNotNull(it, "it");
                TextView benefitView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumBenefit);
                Intrinsics.checkExpressionValueIsNotNull(benefitView, "textViewPremiumBenefit");
                benefitView.setText(it.getBenefitDescription());
                // Uses a 24-hour pattern with seconds, in the default locale and time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // ACTIVE shows the renewal time and CANCEL the expiry time, both taken from
                // getExpiredAt; any other state hides the extra line.
                switch (it.getState()) {
                    case ACTIVE: {
                        TextView extraDescriptionView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
                        Intrinsics.checkExpressionValueIsNotNull(extraDescriptionView, "textViewPremiumExtraDescription");
                        extraDescriptionView.setVisibility(View.VISIBLE);
                        extraDescriptionView.setText(PremiumSubscriptionActivity.this.getString(R.string.subscribe_renew_time, dateFormat.format(it.getExpiredAt())));
                        // return ends the callback here, which does the same job as a break.
                        return;
                    }
                    case CANCEL: {
                        TextView extraDescriptionView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
                        Intrinsics.checkExpressionValueIsNotNull(extraDescriptionView, "textViewPremiumExtraDescription");
                        extraDescriptionView.setVisibility(View.VISIBLE);
                        extraDescriptionView.setText(PremiumSubscriptionActivity.this.getString(R.string.subscribe_expired_time, dateFormat.format(it.getExpiredAt())));
                        return;
                    }
                    default: {
                        TextView extraDescriptionView = (TextView)PremiumSubscriptionActivity.this.findCachedView(R.id.textViewPremiumExtraDescription);
                        Intrinsics.checkExpressionValueIsNotNull(extraDescriptionView, "textViewPremiumExtraDescription");
                        // GONE, so the hidden line takes no space.
                        extraDescriptionView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public Object invoke(Object value) {
                onBenefitLoaded((SubscribeBenefitDto)value);
                return Unit.INSTANCE;
            }
        }, null, 4, null);
        this.findCachedView(R.id.layoutPremiumSubscriptionInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // ACTION_VIEW on the store subscriptions page lets whichever app handles that link
                // open it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/account/subscriptions"));
                PremiumSubscriptionActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean handled;
        switch(item.getItemId()) {
            // The Up arrow finishes the screen; every other item goes to the superclass.
            case android.R.id.home:
                this.finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Static accessor used by the anonymous callbacks. It throws
     * UninitializedPropertyAccessException if billingClient is unset, but onCreate assigns it
     * before any callback is registered.
     */
    public static final BillingClient getBillingClient(PremiumSubscriptionActivity activity) {
        if(activity.billingClient == null) {
            Intrinsics.throwUninitializedPropertyAccessException("billingClient");
        }

        return activity.billingClient;
    }

    /**
     * Same memoized lookup as in the other screens; it is never cleared, because the content view
     * is set only once.
     */
    public View findCachedView(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(viewId);
        if (view == null) {
            view = this.findViewById(viewId);
            this.viewCache.put(viewId, view);
        }

        return view;
    }

    private HashMap viewCache;
    /**
     * Set once in onCreate and read through getBillingClient.
     */
    private BillingClient billingClient;
}
