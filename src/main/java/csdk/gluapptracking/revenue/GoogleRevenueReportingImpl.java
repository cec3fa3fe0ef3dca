/*
 * Records in-app purchase receipts, looks up each product's local price and currency through the
 * Google Play Billing client, and asks the app-tracking layer to validate each purchase. A
 * purchase moves through two SQLite tables: trackRevenue stores it as unverified, a successful SKU
 * details response moves it to the unvalidated table with its currency and price, and a validation
 * event reporting a valid or duplicate receipt deletes it. All table work is queued on one
 * single-thread executor, so it runs in submission order after the table creation queued by the
 * constructor. No validation request can be published until init has supplied the callback, and
 * handleIAPEvents must run for validation results to clear rows.
 */
package csdk.gluapptracking.revenue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import csdk.gluapptracking.IRevenueReportingImpl;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.SqlHelper;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

/**
 * Serves both as the revenue-reporting implementation and as the event-bus handler, because
 * handleIAPEvents passes this object to subscribe.
 */
public class GoogleRevenueReportingImpl implements IRevenueReportingImpl
{
	/**
	 * Holds purchases still waiting for a store price lookup, one row per trackRevenue call.
	 */
	static final private String TABLE_IAP_UNVERIFIED_REPORT = "unverified";
	/**
	 * Holds purchases whose price is known and which are resent for validation until a matching
	 * validation event removes them.
	 */
	static final private String TABLE_IAP_UNVALIDATED_REPORT = "unvalidatedgvs";
	/**
	 * The nonce is the value passed to SqlHelper.has and delete, so it identifies one purchase row
	 * in either table.
	 */
	static final private String COLUMN_NONCE = "n";
	static final private String COLUMN_PRODUCT_ID = "pI";
	static final private String COLUMN_RECEIPT = "r";
	static final private String COLUMN_EXTRA = "e";
	static final private String COLUMN_PRODUCT_PRICE_CURRENCY = "pPC";
	static final private String COLUMN_PRODUCT_PRICE = "pP";
	static final private String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
	static final private String ID_HANDLER = "@csdk.gluAppTracking.singular.iapValidationStatus";

	private YLogger mLog = YLoggerFactory.getLogger(getClass());
	private IAppTrackingInternalCallback mCallback = null;
	private GluEventBus mEventBus = null;
	private Object mToken;


	private BillingClient mBillingClient;
	/**
	 * Assigned by the constructor's queued task and also read from calls that may arrive on other
	 * threads, such as handleEvent; it is null until that task has run.
	 */
	private volatile SqlHelper mDB;
	/**
	 * One worker thread, so table creation, inserts, moves and deletes never overlap and run in
	 * the order they were queued.
	 */
	private ScheduledExecutorService mBackgroundExecutor;
	private final String mIapReceiptEnvironment;
	private final String mIapValidationEndpoint;
	private Activity mActivity;


	public GoogleRevenueReportingImpl(final Activity activity,
	                                  final String iapReceiptEnvironment,
	                                  final String iapValidationEndpoint)
	{
		mActivity = activity;
		mIapReceiptEnvironment = iapReceiptEnvironment;
		mIapValidationEndpoint = iapValidationEndpoint;
		// Created before the task below is queued, so every later method can submit work behind
		// the table creation.
		mBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();

		Runnable backgroundTask = new Runnable()
		{

			@Override
			public void run()
			{
				// Runs on the worker thread so opening the database and creating both tables stays
				// off the caller's thread.
				mDB = new SqlHelper(activity.getApplicationContext());
				mDB.createTable(TABLE_IAP_UNVERIFIED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA},
				                new String[]{"TEXT", "TEXT", "TEXT", "TEXT"});
				mDB.createTable(TABLE_IAP_UNVALIDATED_REPORT, new String[]{COLUMN_NONCE, COLUMN_PRODUCT_ID, COLUMN_RECEIPT, COLUMN_EXTRA, COLUMN_PRODUCT_PRICE_CURRENCY, COLUMN_PRODUCT_PRICE},
				                new String[]{"TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "DOUBLE"});
				// Debug builds dump every pending row of both tables at startup.
				if (mLog.isDebugEnabled())
				{

					List<Map<String, Object>> tmp = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
					for (int i = 0; i < tmp.size(); i++)
					{
						mLog.d("UNVERIFIED PRODUCTS", null, null, "nonce", tmp.get(i).get(COLUMN_NONCE), "productId",
						       tmp.get(i).get(COLUMN_PRODUCT_ID), "receipt", tmp.get(i).get(COLUMN_RECEIPT));
					}
					tmp = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);
					for (int i = 0; i < tmp.size(); i++)
					{
						mLog.d("UNVALIDATED PURCHASES", null, null, "nonce", tmp.get(i).get(COLUMN_NONCE), "productId",
						       tmp.get(i).get(COLUMN_PRODUCT_ID), "receipt", tmp.get(i).get(COLUMN_RECEIPT), "currency", tmp.get(i).get(COLUMN_PRODUCT_PRICE_CURRENCY), "price",
						       tmp.get(i).get(COLUMN_PRODUCT_PRICE));
					}

				}
			}
		};

		try
		{
			mBackgroundExecutor.execute(backgroundTask);
		}
		catch (final RejectedExecutionException e)
		{
			mLog.d("THREAD", "Exception", e.getMessage());
			// If the executor refuses the task, it runs inline so both tables still exist before
			// any later access.
			backgroundTask.run();
		}

	}

	@Override
	public void init(IAppTrackingInternalCallback callback)
	{
		// The callback must be set before validateInAppPurchase can publish anything; connecting
		// here lets the billing client become ready before the first price lookup.
		mCallback = callback;
		connect();
	}

	@Override
	public void destroy()
	{
		// Either step is skipped if handleIAPEvents or connect never ran. Queued tasks still
		// finish, then the background thread ends.
		if (mEventBus != null)
		{
			mEventBus.unsubscribe(mToken);
		}
		if (mBillingClient != null)
		{
			mBillingClient.endConnection();
		}
		mBackgroundExecutor.shutdown();
	}

	@Override
	public void onResume()
	{
		// Resuming retries both stages: unverified rows get another price lookup, and unvalidated
		// rows are resent for validation.
		queryUnverifiedStoreItems();
		validateInAppPurchases();
	}

	@Override
	public void setUserID(String value)
	{
		// A new user ID triggers the same two retries as onResume, so pending purchases are
		// reported again.
		queryUnverifiedStoreItems();
		validateInAppPurchases();
	}

	@Override
	public void trackRevenue(String productId, String receipt, Map<String, Object> extra)
	{
		// A null extra is stored as an empty JSON object. Each call gets a new nonce, and that
		// nonce identifies the purchase in both tables and in the validation event. The row is
		// added on the background thread, after the table creation queued in the constructor.
		String json = (extra == null) ? "{}" : JsonUtil.toJson(extra);
		// Generated before the row is queued, so the same value later travels into the unvalidated
		// table and the validation request.
		String nonce = Common.uuid();
		mLog.d("ADD", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt, "extra", json);
		Runnable addTask = new Runnable()
		{
			@Override
			public void run()
			{
				mDB.add(TABLE_IAP_UNVERIFIED_REPORT, new Object[]{nonce, productId, receipt, json});
			}
		};
		try
		{
			mBackgroundExecutor.execute(addTask);
		}
		catch (final RejectedExecutionException e)
		{
			mLog.d("THREAD", "Exception", e.getMessage());
			// Runs inline when the executor refuses it, so the purchase is still stored.
			addTask.run();
		}
		// Queued after the insert, so the lookup sees the new row.
		queryUnverifiedStoreItems();
	}

	@Override
	public void handleIAPEvents(GluEventBus eventBus)
	{

		mLog.d("Register IAP event listener", null, null, null, null);
		mEventBus = eventBus;
		// The returned token is kept so destroy can unsubscribe this handler.
		mToken = mEventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER,
		                             Arrays.asList(CHANNEL_SINGULAR_EVT), this);

	}

	@Override
	public void handleEvent(GluEventBus eventBus, Object token, String id, GluEventBus.Event event)
	{

		Map<String, Object> data = event.data;
		// Events on other channels are ignored.
		if (CHANNEL_SINGULAR_EVT.equals(event.channel))
		{
			if (event.action.equals("inAppPurchaseValidated"))
			{
				String nonce = ConfigUtil.getString(data, "nonce");
				String errorCode = ConfigUtil.getString(data, "errorCode");
				boolean receiptValid = ConfigUtil.getBoolean(data, "receiptValid");
				mLog.d("handleEvent", "V", "event = " + event.action + " nonce = " + nonce + " receiptValid =  errorCode = " + errorCode);
				// A row is deleted only for a non-empty nonce that still exists in the table, when
				// the receipt is valid or the error code is DUPLICATE_RECEIPT. For example,
				// receiptValid false with error code DUPLICATE_RECEIPT deletes the row, while any
				// other error keeps it so onResume or setUserID resends it.
				if (!Common.isNullOrEmpty(nonce)
				    && (receiptValid || errorCode.equals("DUPLICATE_RECEIPT"))
				    && mDB.has(TABLE_IAP_UNVALIDATED_REPORT, nonce))
				{
					mLog.d("DELETE", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce);
					mDB.delete(TABLE_IAP_UNVALIDATED_REPORT, nonce);
				}
				return;
			}
			// Any other action on this channel throws.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Collects the distinct product ids of all unverified rows on the worker thread and passes
	 * them to one SKU details query. For example, rows for products A, B and A give the list [A,
	 * B].
	 */
	private void queryUnverifiedStoreItems()
	{
		try
		{
			mBackgroundExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					List<String> productIds = new ArrayList<String>();
					List<Map<String, Object>> currProducts = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
					if (currProducts == null || currProducts.size() == 0)
					{
						return;
					}

					for (int i = 0; i < currProducts.size(); ++i)
					{

						// Stops once destroy has shut the executor down, so no store query starts
						// after teardown.
						if (mBackgroundExecutor.isShutdown())
						{
							return;
						}
						String productId = ConfigUtil.getString(currProducts.get(i), COLUMN_PRODUCT_ID);
						if (productIds.contains(productId))
						{
							continue;
						}
						productIds.add(productId);
					}
					queryStoreItems(productIds);

				}
			});
		}
		catch (final RejectedExecutionException e)
		{
			mLog.d("THREAD", "Exception", e.getMessage());
		}
	}

	/**
	 * Runs on the worker thread. startConnection reports through a listener, so a client built by
	 * the connect call here may not be ready yet; the rows then stay unverified until a later
	 * trigger such as onResume, setUserID or trackRevenue.
	 */
	private void queryStoreItems(List<String> productIds)
	{
		connect();
		if (!mBillingClient.isReady())
		{
			mLog.e("QUERY.STORE.ITEMS", "V", "BILLING SERVICE is not connected");
			return;
		}
		try
		{
			SkuDetailsParams params = SkuDetailsParams.newBuilder()
			                                          .setSkusList(productIds)
			                                          .setType(BillingClient.SkuType.INAPP)
			                                          .build();
			mLog.d("QUERY.STORE.ITEMS", "v", productIds.toString());
			mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener()
			{
				@Override
				public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> products)
				{
					int responseCode = billingResult.getResponseCode();
					// Any other response code leaves every row unverified.
					if (responseCode == BillingClient.BillingResponseCode.OK)
					{
						for (SkuDetails product : products)
						{
							final String productId = product.getSku();
							final String localizedCurrencyCode = product.getPriceCurrencyCode();
							// Converts price micros to units, e.g. 990000 micros gives 0.99.
							final double localizedPrice = getProductPrice(product);
							mLog.d("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse productId = " + productId +
							                                 " currencyCode = " + localizedCurrencyCode +
							                                 " price = " + localizedPrice);
							try
							{
								// The table move is queued on the executor so it keeps the same
								// order as all other table work.
								mBackgroundExecutor.execute(new Runnable()
								{
									@Override
									public void run()
									{
										if (mBackgroundExecutor.isShutdown()) return;
										List<Map<String, Object>> currProducts = mDB.query(TABLE_IAP_UNVERIFIED_REPORT, null);
										for (int i = 0; currProducts != null && i < currProducts.size(); ++i)
										{
											String id = ConfigUtil.getString(currProducts.get(i), COLUMN_PRODUCT_ID);
											// Every unverified row with this product id is moved,
											// so two purchases of the same product each get their
											// own validation request.
											if (productId.equals(id))
											{
												final String nonce = ConfigUtil.getString(currProducts.get(i), COLUMN_NONCE);
												final String receipt = ConfigUtil.getString(currProducts.get(i), COLUMN_RECEIPT);
												final String extra = ConfigUtil.getString(currProducts.get(i), COLUMN_EXTRA);
												mLog.d("ADD", "TABLE", TABLE_IAP_UNVALIDATED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt,
												       "extra", extra, "localizedCurrencyCode", localizedCurrencyCode, "localizedPrice", localizedPrice);
												// The row is copied into the unvalidated table
												// before it leaves the unverified one, then
												// validation is requested at once instead of waiting
												// for the next validateInAppPurchases.
												mDB.add(TABLE_IAP_UNVALIDATED_REPORT, new Object[]{nonce, productId, receipt, extra,
												                                                   localizedCurrencyCode, localizedPrice});
												mLog.d("DELETE", "TABLE", TABLE_IAP_UNVERIFIED_REPORT, "nonce", nonce, "productId", productId, "receipt", receipt,
												       "extra", extra);
												mDB.delete(TABLE_IAP_UNVERIFIED_REPORT, nonce);
												validateInAppPurchase(nonce, productId, receipt, extra, localizedCurrencyCode, localizedPrice);
											}
										}
									}
								});
							}
							catch (final RejectedExecutionException e)
							{
								mLog.d("THREAD", "Exception", e.getMessage());
							}
						}
					}
					else
					{
						mLog.e("QUERY.STORE.ITEMS", "V", "onSkuDetailsResponse ResponseCode = "
						                                 + responseCode + "Message = "
						                                 + billingResult.getDebugMessage());
					}
				}
			});
		}
		catch (Throwable e)
		{
			mLog.e("QUERY.STORE.ITEMS", "Exception", e.getMessage());
		}
	}

	/**
	 * Synchronized so concurrent callers don't build two clients; a new client replaces one that
	 * is missing or not ready.
	 */
	private synchronized void connect()
	{
		if (mBillingClient == null || !mBillingClient.isReady())
		{
			try
			{
				// Retrieve VERSION_NAME field from BuildConfig class
				Class<?> aClass = Class.forName("com.android.billingclient.BuildConfig");
				Field field = aClass.getField("VERSION_NAME");
				mLog.d("CONNECT", "V", null, field.get(null));
			}
			catch (Exception e)
			{
				mLog.d("CONNECT", "V", "Unknown");
			}

			// The old client's connection is ended before the field is replaced by a new client.
			try
			{
				if (mBillingClient != null)
				{
					mBillingClient.endConnection();
				}
			}
			catch (Exception e)
			{
				mLog.e("CONNECT", "Exception", e.getMessage());
			}

			// Purchase updates from the store are not handled here; purchases reach this class
			// only through trackRevenue.
			mBillingClient = BillingClient.newBuilder(mActivity)
			                              .enablePendingPurchases()
			                              .setListener(new PurchasesUpdatedListener()
			                              {
				                              @Override
				                              public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
				                              {
				                              }
			                              }).build();
			try
			{
				mBillingClient.startConnection(new BillingClientStateListener()
				{
					@Override
					public void onBillingSetupFinished(BillingResult billingResult)
					{
						// Only logs the setup result; queryStoreItems checks readiness on its own
						// through isReady.
						mLog.d("ON.BILLING.SETUP.FINISHED", "Result", getBillingResult(billingResult));
					}

					@Override
					public void onBillingServiceDisconnected()
					{
						mLog.d("ON.BILLING.SERVICE.DISCONNECTED", null, null);
					}
				});
			}
			catch (Throwable e)
			{
				mLog.e("CONNECT", "Exception", e.getMessage());
			}
		}
	}

	/**
	 * Returns the price as a Double in whole currency units, or null if reading the micros throws.
	 */
	private Double getProductPrice(SkuDetails product)
	{
		try
		{
			return product.getOriginalPriceAmountMicros() * 0.000001;
		}
		catch (Throwable e)
		{
			mLog.d("GET.PRODUCT.PRICE", product.getSku() + ": " + product.getPrice(), e.getMessage());
			return null;
		}
	}

	/**
	 * Resends every unvalidated row on the worker thread; rows leave the table only through
	 * handleEvent.
	 */
	private void validateInAppPurchases()
	{
		try
		{
			mBackgroundExecutor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					List<Map<String, Object>> toBeValidated = mDB.query(TABLE_IAP_UNVALIDATED_REPORT, null);

					if (toBeValidated == null)
					{
						return;
					}
					for (int i = 0; i < toBeValidated.size(); i++)
					{
						// Stops between rows once destroy has shut the executor down.
						if (mBackgroundExecutor.isShutdown()) return;
						String nonce = ConfigUtil.getString(toBeValidated.get(i), COLUMN_NONCE);
						String productId = ConfigUtil.getString(toBeValidated.get(i), COLUMN_PRODUCT_ID);
						String receipt = ConfigUtil.getString(toBeValidated.get(i), COLUMN_RECEIPT);
						String extra = ConfigUtil.getString(toBeValidated.get(i), COLUMN_EXTRA);
						String localizedCurrencyCode = ConfigUtil.getString(toBeValidated.get(i), COLUMN_PRODUCT_PRICE_CURRENCY);
						Double localizedPrice = ConfigUtil.getDouble(toBeValidated.get(i), COLUMN_PRODUCT_PRICE);
						validateInAppPurchase(nonce, productId, receipt, extra, localizedCurrencyCode, localizedPrice);
					}
				}
			});
		}
		catch (final RejectedExecutionException e)
		{
			mLog.d("THREAD", "Exception", e.getMessage());
		}
	}


	/**
	 * Builds the validation request from the stored row and the receipt JSON and publishes it
	 * through the callback. It publishes nothing when init has not supplied a callback, when the
	 * receipt is not valid JSON, or when the receipt lacks packageName; a missing purchaseToken is
	 * sent as an empty string.
	 */
	private void validateInAppPurchase(String nonce,
	                                   String productId,
	                                   String receipt,
	                                   String extra,
	                                   String localizedCurrencyCode,
	                                   Double localizedPrice)
	{
		if (mCallback == null)
		{
			return;
		}
		String purchaseToken;
		String packageName;
		try
		{

			Map<String, Object> receiptMap = JsonUtil.parseJsonObject(receipt);

			if (receiptMap.containsKey("purchaseToken"))
			{
				purchaseToken = receiptMap.get("purchaseToken").toString();
			}
			else
			{
				purchaseToken = "";
			}
			if (!receiptMap.containsKey("packageName"))
			{
				mLog.d("VALIDATE.INAPP.PURCHASE", "Error", "missing purchaseToken, original receipt: " + receipt);
				return;
			}
			packageName = receiptMap.get("packageName").toString();
		}
		catch (JSONException e)
		{
			mLog.d("VALIDATE.INAPP.PURCHASE", "Exception", e.getMessage());
			return;
		}
		Map<String, Object> data = Common.createMap();
		data.put("nonce", nonce);
		data.put("productId", productId);
		data.put("localizedPrice", localizedPrice);
		data.put("localizedCurrencyCode", localizedCurrencyCode);
		data.put("purchaseToken", purchaseToken);
		data.put("packageName", packageName);
		data.put("receiptEnvironment", mIapReceiptEnvironment);
		// The endpoint passed to the constructor with the Google Play receipt path appended.
		data.put("baseUrl", mIapValidationEndpoint + "/v2/receipt/store-receipt/googleplay");
		// Both flags are sent as true in every request.
		data.put("autoConsume", true);
		data.put("enableReporting", true);
		data.put("extra", extra);
		data.put("store", "google");
		mLog.d("VALIDATE.INAPP.PURCHASE", "V",
		       "nonce = " + nonce + " productId = " + productId + " purchaseToken = " + purchaseToken);
		// The result comes back as an inAppPurchaseValidated event, which handleEvent uses to
		// remove the row.
		mCallback.publishValidateInAppPurchase(data);
	}


	/**
	 * Maps a billing response code to a readable name for logging; for example OK gives
	 * BILLING_RESPONSE_RESULT_OK, and an unlisted code gives BILLING_RESPONSE_RESULT_Unknown.
	 */
	private String getBillingResult(BillingResult billingResult)
	{
		int response = billingResult.getResponseCode();
		String responseStr = "Unknown";
		switch (response)
		{
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				responseStr = "BILLING_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				responseStr = "DEVELOPER_ERROR";
				break;
			case BillingClient.BillingResponseCode.ERROR:
				responseStr = "ERROR";
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				responseStr = "FEATURE_NOT_SUPPORTED";
				break;
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				responseStr = "ITEM_ALREADY_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				responseStr = "ITEM_NOT_OWNED";
				break;
			case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
				responseStr = "ITEM_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.OK:
				responseStr = "OK";
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				responseStr = "SERVICE_DISCONNECTED";
				break;
			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				responseStr = "SERVICE_TIMEOUT";
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				responseStr = "SERVICE_UNAVAILABLE";
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				responseStr = "USER_CANCELED";
				break;
		}
		return "BILLING_RESPONSE_RESULT_" + responseStr;
	}
}
