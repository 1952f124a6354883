/*
 * Connects the AppCoins billing client to the shared BaseBilling purchase pipeline: availability
 * checks, product loading, purchases, restores, validation requests and consumption. Each public
 * entry point runs its work on the UI thread when the client is ready; otherwise it queues the
 * work in pendingActions and starts a connection, and onBillingSetupFinished drains that queue
 * once setup ends. A purchase goes from purchaseItem through a background launchBillingFlow, which
 * records pendingRequest and the payload; the client's result then reaches onPurchasesUpdated,
 * handlePurchases and processPurchases. After that, the consume override schedules consumeAsync
 * and reports the result through onConsumeResult. The connected and connecting flags, the action
 * queue and pendingRequest are shared between caller threads and client callbacks.
 */
package games.my.mrgs.billing.catappult.internal

import android.app.Activity
import android.content.Context
import com.appcoins.sdk.billing.AppcoinsBillingClient
import com.appcoins.sdk.billing.BillingFlowParams
import com.appcoins.sdk.billing.Purchase
import com.appcoins.sdk.billing.PurchasesUpdatedListener
import com.appcoins.sdk.billing.ResponseCode
import com.appcoins.sdk.billing.helpers.CatapultBillingAppCoinsFactory
import com.appcoins.sdk.billing.listeners.AppCoinsBillingStateListener
import com.appcoins.sdk.billing.types.SkuType
import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.catappult.MRGSCatappultBillingParams
import games.my.mrgs.billing.internal.BaseBilling
import games.my.mrgs.billing.internal.PurchaseRequest
import games.my.mrgs.billing.internal.Transaction
import games.my.mrgs.billing.internal.ValidationResultV2
import games.my.mrgs.internal.MRGSApplicationImpl
import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.MediaType
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Acts as its own PurchasesUpdatedListener and AppCoinsBillingStateListener, so purchase results
 * and connection events from the client arrive in the overrides below.
 */
internal class CatappultBilling(
    private val context: Context,
    params: MRGSCatappultBillingParams
) : BaseBilling("catappult"), PurchasesUpdatedListener, AppCoinsBillingStateListener {
    /**
     * A single thread runs startConnection, so connection attempts leave the caller's thread and
     * run one at a time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Concurrent queue because callers add actions from their own threads while
     * onBillingSetupFinished polls it from the client's callback thread.
     */
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()

    private val billingClient: AppcoinsBillingClient

    /**
     * Set only by onBillingSetupFinished when setup returns OK, and cleared when the service
     * disconnects.
     */
    @Volatile
    private var connected: Boolean = false

    /**
     * True from the moment connectToService starts an attempt until setup finishes or the service
     * disconnects; while it is true, further connect requests return early.
     */
    @Volatile
    private var connecting: Boolean = false

    /**
     * Request whose billing flow last launched with OK. Cancel and failure reports that come
     * without purchases use its product, or a product named "unknown" when it is null.
     */
    @Volatile
    private var pendingRequest: PurchaseRequest? = null

    init {
        MRGSLog.d("CatappultBilling init")
        val base64PublicKey = params.base64PublicKey
        MRGSLog.d("CatappultBilling public-key: $base64PublicKey")
        // Passes this as the purchase listener, so every purchase result from the client lands in
        // onPurchasesUpdated.
        billingClient = CatapultBillingAppCoinsFactory.BuildAppcoinsBilling(context, base64PublicKey, this)
    }

    /**
     * Both the local flag and the client's own readiness must hold. A client that is connected but
     * not ready, or ready after a local disconnect, counts as unavailable.
     */
    private fun isBillingReady(): Boolean {
        val ready = connected && billingClient.isReady
        MRGSLog.d("MRGSBilling isBillingAvailable: $ready")
        return ready
    }

    private fun connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=$connected connecting=$connecting")
        // Repeated calls while a connection exists or is being set up add no second
        // startConnection, so queued actions wait for the one attempt already running.
        if (connected || connecting) {
            return
        }
        connecting = true
        MRGSLog.d("MRGSBilling startConnection")
        executor.execute {
            try {
                billingClient.startConnection(this)
            } catch (e: Exception) {
                MRGSLog.error("MRGSBilling connection failed: ${e.message}", e)
                onBillingSetupFinished(ResponseCode.ERROR.value)
            }
        }
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        connecting = false
        // Any code other than OK, including ERROR from a thrown exception, leaves connected false.
        connected = responseCode == ResponseCode.OK.value
        if (!connected) {
            MRGSLog.d("MRGSBilling can not connect to billing service, responseCode: $responseCode")
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished")
        }

        // Each action is polled off the queue as it is handed on, so it goes to the UI thread
        // once and one queued meanwhile is not lost; they run even after a failed setup and must
        // check readiness themselves.
        var action = pendingActions.poll()
        while (action != null) {
            MRGSThreadUtil.runOnUiThread(action)
            action = pendingActions.poll()
        }
    }

    /**
     * Both flags are cleared, so isBillingReady reports false until a new setup succeeds.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
        // Reconnects at once only while the app is active; otherwise the next queued call to
        // connectToService starts the connection.
        if (MRGService.getInstance().isAppActive) {
            connectToService()
        }
    }

    /**
     * Routes on the overall response code. OK sends purchases on to validation, USER_CANCELED
     * reports a cancel for each purchase, and every other code reports a failure with text from
     * describeResponseCode.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        when (responseCode) {
            // Success path that reports Success purchase update and sends the purchased item to further validation process
            ResponseCode.OK.value -> {
                BillingMetrics.logPurchasedEvent()
                if (purchases != null) {
                    handlePurchases(purchases)
                } else {
                    // An OK result with a null purchase list is handed to PurchaseFailureTask
                    // together with the response code.
                    PurchaseFailureTask(this, responseCode)
                }
            }
            // Failure path that reports Cancel purchase event, does not send an item for further validation
            ResponseCode.USER_CANCELED.value -> {
                BillingMetrics.logCanceledEvent()
                // With no purchases attached, the single cancel is charged to the pendingRequest
                // product. For example, if the last launched flow was for sku "gems" and the user
                // backs out, one cancel for "gems" is reported with no transaction.
                if (!purchases.isNullOrEmpty()) {
                    for (activePurchase in purchases) {
                        val sku = activePurchase.sku
                        val product: MRGSBillingProduct = getProduct(sku)
                            ?: BillingProduct(sku)
                        notifyPurchaseCanceled(product, CatappultTransaction(activePurchase))
                    }
                } else {
                    val product: MRGSBillingProduct =
                        pendingRequest?.getProduct() ?: BillingProduct("unknown")
                    notifyPurchaseCanceled(product, null)
                }
            }

            // Cases that represents Failure and reports that purchase has failed
            else -> {
                BillingMetrics.logFailedEvent()
                notifyPurchaseFailure(responseCode,
                    describeResponseCode(responseCode), purchases)
            }
        }
    }

    private fun handlePurchases(purchases: List<Purchase>) {
        // The list is copied on the calling thread before processing moves to a background thread.
        val purchaseCopy = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { processPurchases(purchaseCopy) }
    }

    /**
     * Casts without checks. A product or transaction of another billing type throws
     * ClassCastException here, before anything is scheduled.
     */
    override fun consume(product: MRGSBillingProduct, transaction: Transaction, validationResult: ValidationResultV2) {
        val catappultProduct = product as CatappultProduct
        val catappultTransaction = transaction as CatappultTransaction
        scheduleConsume(catappultProduct, catappultTransaction, validationResult)
    }

    /**
     * Sends one failure per attached purchase with its own transaction. A SKU that no loaded
     * product matches is reported as a bare BillingProduct carrying that SKU.
     */
    fun notifyPurchaseFailure(responseCode: Int, debugMsg: String, purchases: List<Purchase>?) {
        val error = MRGSBillingError.CatappultError(responseCode, debugMsg)
        if (purchases != null && purchases.isNotEmpty()) {
            for (activePurchase in purchases) {
                val sku = activePurchase.sku
                val product: MRGSBillingProduct = getProduct(sku) ?: BillingProduct(sku)
                notifyPurchaseFailed(error, product, CatappultTransaction(activePurchase), null)
            }
        } else {
            val pendingProduct: MRGSBillingProduct =
                pendingRequest?.getProduct() ?: BillingProduct("unknown")
            notifyPurchaseFailed(error, pendingProduct, null, null)
        }
    }

    override fun isBillingAvailable(context: Context): Boolean {
        return isBillingReady()
    }

    /**
     * When billing is ready, the callback runs at once on the calling thread. Otherwise it is
     * queued until setup finishes and then receives whatever readiness holds at that moment, which
     * is false after a failed setup.
     */
    override fun isBillingAvailable(
        context: Context,
        callback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        if (isBillingReady()) {
            callback?.onAvailable(isBillingReady())
            return
        }

        // Queued actions already run on the UI thread, and postAvailable posts again, so the
        // callback runs on a later UI-thread turn.
        val action = Runnable { postAvailable(callback) }
        // check again before queueing the action until the connection completes
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(action)
        } else {
            pendingActions.add(action)
            connectToService()
        }
    }

    private fun postAvailable(callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        MRGSThreadUtil.runOnUiThread {
            callback?.onAvailable(isBillingReady())
        }
    }

    override fun purchaseItem(activity: Activity, request: PurchaseRequest) {
        val product = request.getProduct() as CatappultProduct
        val transactionId = request.getTransactionId()
        // Product types "cons" and "noncons" map to in-app SKUs; any other type, such as "subs",
        // is treated as a subscription.
        val skuType =
            if (product.productType == "cons" || product.productType == "noncons") SkuType.inapp else SkuType.subs
        // The product, SKU type and activity are captured now, so a queued purchase uses them as
        // they were when it was requested.
        val action = Runnable {
            startPurchaseFlow(product, skuType, transactionId, activity, request)
        }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(action)
        } else {
            pendingActions.add(action)
            connectToService()
        }
    }

    private fun startPurchaseFlow(
        product: CatappultProduct,
        skuType: SkuType,
        transactionId: String?,
        activity: Activity,
        request: PurchaseRequest
    ) {
        val originalDomain = "BDS"
        val flowParams =
            BillingFlowParams(product.skuDetails.sku, skuType.toString(), null, transactionId, originalDomain)
        // The flow is launched from a background thread, although the queued action that leads
        // here runs on the UI thread.
        MRGSThreadUtil.invokeInBackground {
            launchBillingFlow(activity, flowParams, request, product, transactionId)
        }
    }

    private fun launchBillingFlow(
        activity: Activity,
        flowParams: BillingFlowParams,
        request: PurchaseRequest,
        product: CatappultProduct,
        transactionId: String?
    ) {
        val responseCode = billingClient.launchBillingFlow(activity, flowParams)
        // pendingRequest and the stored payload change only when the launch succeeds. A failed
        // launch is reported at once against this product, with no transaction.
        if (responseCode == ResponseCode.OK.value) {
            pendingRequest = request
            // Stores the payload, transaction id and promo code keyed by SKU.
            // createValidationRequest later reads the promo code and the consumable user id back
            // by the same SKU.
            getPayloadStorage().savePayload(
                product.skuDetails.sku,
                request.getDeveloperPayload(),
                transactionId,
                request.getPurchaseParams().promoCode
            )
        } else {
            val error = MRGSBillingError.CatappultError(
                responseCode,
                "launchBillingFlow with error response code: $responseCode"
            )
            notifyPurchaseFailed(error, product, null, null)
        }
    }

    private fun processPurchases(purchaseCopy: LinkedList<Purchase>) {
        // Each purchase is handled on its own. An unknown SKU or a non-OK state fails that
        // purchase only, and the loop goes on with the rest.
        for (activePurchase in purchaseCopy) {
            val sku = activePurchase.sku
            val product = getProduct(sku)
            val transaction = CatappultTransaction(activePurchase)
            if (product == null) {
                val unknownProduct = BillingProduct(sku)
                val error: MRGSError = MRGSBillingError.unknownProduct(sku)
                notifyPurchaseFailed(error, unknownProduct, transaction, null)
                continue
            }
            // The purchase's state is compared against the OK response code. Any other state is
            // reported as a failure, described by describeResponseCode.
            if (activePurchase.purchaseState == ResponseCode.OK.value) {
                validatePurchase(product, transaction)
            } else {
                val debugMsg = describeResponseCode(activePurchase.purchaseState)
                val error: MRGSError = MRGSBillingError(activePurchase.purchaseState, debugMsg)
                notifyPurchaseFailed(error, product, transaction, null)
            }
        }
    }

    private fun scheduleConsume(
        product: CatappultProduct,
        transaction: CatappultTransaction,
        validationResult: ValidationResultV2
    ) {
        // Consumption starts on a background thread. Its outcome arrives later through the
        // consumeAsync callback.
        MRGSThreadUtil.invokeInBackground {
            consumePurchase(transaction, product, validationResult)
        }
    }

    /**
     * Consumes the purchase token and reports the result.
     *
     * @param transaction transaction.
     */
    private fun consumePurchase(
        transaction: CatappultTransaction,
        product: CatappultProduct,
        validationResult: ValidationResultV2
    ) {
        // Without a token the client is never called. The purchase is logged as a consume failure
        // and reported as failed with the validation result attached.
        val token = transaction.purchase.token
        if (token == null) {
            val missingError: MRGSError = MRGSBillingError.CatappultError(
                ResponseCode.ERROR.value,
                "consumeAsync with error: purchase token is null"
            )
            BillingMetrics.logConsumingFailedEvent()
            notifyPurchaseFailed(missingError, product, transaction, validationResult)
            return
        }
        // The client's result is forwarded unchanged to onConsumeResult together with the product,
        // transaction and validation result.
        billingClient.consumeAsync(token) { responseCode, purchaseToken ->
            onConsumeResult(
                product,
                transaction,
                validationResult,
                responseCode,
                purchaseToken
            )
        }
    }

    private fun onConsumeResult(
        product: CatappultProduct,
        transaction: CatappultTransaction,
        validationResult: ValidationResultV2,
        responseCode: Int,
        token: String?
    ) {
        // Only OK marks the purchase consumed. Any other code logs a consume failure and reports
        // it with the validation result, so both outcomes reach the base class listeners.
        if (responseCode == ResponseCode.OK.value) {
            notifyPurchaseConsumed(product, transaction, validationResult)
        } else {
            val error = MRGSBillingError.CatappultError(
                responseCode,
                "consumeAsync with error, responseCode: $responseCode"
            )
            BillingMetrics.logConsumingFailedEvent()
            notifyPurchaseFailed(error, product, transaction, validationResult)
        }
    }

    /**
     * Follows the same ready-or-queue pattern as purchaseItem, so product loading requested before
     * setup runs once the connection attempt ends.
     */
    override fun loadProducts(items: Set<*>) {
        val action = Runnable { queryInventory(items) }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(action)
        } else {
            pendingActions.add(action)
            connectToService()
        }
    }

    private fun queryInventory(items: Set<*>) {
        // The callback is attached before load is called and receives the original item set along
        // with this billing instance.
        InventoryLoader(billingClient, items).apply {
            callback = InventoryCallback(this@CatappultBilling, items)
        }.load()
    }

    override fun restorePurchases() {
        // The queued action runs on the UI thread and then moves the actual query to a background
        // thread.
        val action = Runnable { queryProductsInBackground() }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(action)
        } else {
            pendingActions.add(action)
            connectToService()
        }
    }

    private fun queryProductsInBackground() {
        MRGSThreadUtil.invokeInBackground { loadProductDetails() }
    }

    private fun loadProductDetails() {
        // Restores ask for both in-app and subscription purchases in one load.
        val skuTypes: MutableList<String> = ArrayList()
        skuTypes.add(SkuType.inapp.toString())
        skuTypes.add(SkuType.subs.toString())
        ProductDetailsLoader(
            billingClient, skuTypes
        ).apply {
            callback = Consumer { items: List<*> ->
                convertPurchases(items)
            }
        }.load()
    }

    /**
     * Every item is cast to Purchase, so an item of another type throws and onPurchasesRestored is
     * not called.
     */
    private fun convertPurchases(items: List<*>) {
        val transactions: MutableList<Transaction> = ArrayList()
        for (purchase in items) {
            transactions.add(CatappultTransaction(purchase as Purchase))
        }
        onPurchasesRestored(transactions)
    }

    /**
     * Builds a JSON POST to the Catappult payments endpoint for this app. The body holds product,
     * device, user and app sections, plus the transaction id, purchase token and, when available,
     * the promo code and AppsFlyer id.
     */
    override fun createValidationRequest(
        billingProduct: MRGSBillingProduct,
        billingTransaction: Transaction
    ): HttpRequest {
        val product = billingProduct as CatappultProduct
        val transaction = billingTransaction as CatappultTransaction
        val appId = MRGSApplication.getInstance().appId
        val host: MRGSHost = (MRGService.getInstance() as MRGServiceImpl).host
        val url = host.paymentsCatappult(appId)

        val productParams = JSONObject()
        productParams.put("productId", transaction.purchase.sku)
        productParams.put("title", product.skuDetails.title)
        productParams.put("description", product.description)
        productParams.put("isSubscription", product.productType == "subs")
        try {
            // Converts micros to units. For example, 1990000 micros becomes about 1.99, since the
            // result is a floating-point double.
            val amount =
                product.skuDetails.priceAmountMicros
                    .toString()
                    .toDouble() * 0.000001
            productParams.put("price", amount)
            productParams.put("currency", product.skuDetails.priceCurrencyCode)
        } catch (e: Exception) {
            // If the conversion throws, the formatted price string is sent instead and no currency
            // field is added.
            productParams.put("price", product.skuDetails.price)
        }
        productParams.put("quantity", 1)
        // The purchase time is divided by 1000 before it is sent.
        productParams.put("createTime", transaction.purchase.purchaseTime / 1000)
        productParams.put("developerPayload", transaction.purchase.developerPayload)

        val deviceParams = JSONObject()
        // The device id is fetched with a blocking call on whichever thread builds this request.
        deviceParams.put("deviceId", DeviceUtils.getDeviceIdBlocking())
        deviceParams.put("country", MRGSDevice.getInstance().country)
        if (DeviceUtils.hasAdvertisingId()) {
            deviceParams.put("idfa", DeviceUtils.getAdvertisingId())
        }
        if (DeviceUtils.hasVendorId()) {
            deviceParams.put("idfv", DeviceUtils.getVendorId())
        }
        deviceParams.put("platform", "Android")

        val userParams = JSONObject()
        // For consumables, the user id comes from the payload storage entry for this SKU, with the
        // current user id (or an empty string) passed in. Every other type sends the current user
        // id directly, falling back to an empty string.
        if (product.productType == "cons") {
            val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
            val encryptedUserId = getPayloadStorage().getUserId(
                product.skuDetails.sku,
                currentUserId
            )
            userParams.put("userId", encryptedUserId)
        } else {
            userParams.put("userId", MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
        }

        // Installer source, version and build are added only when present, so missing values leave
        // those keys out rather than sending nulls.
        val appParams = JSONObject().apply {
            val application = MRGSApplication.getInstance() as MRGSApplicationImpl
            val installerSource = application.installerAppPackage
            if (!installerSource.isNullOrEmpty()) {
                put("installerSource", installerSource)
            }
            val versionName = application.applicationVersion
            if (versionName != null) {
                put("version", versionName)
            }
            val buildNumber = application.applicationBuild
            if (buildNumber != null) {
                put("build", buildNumber)
            }
        }

        val paymentData = JSONObject().apply {
            put("productParams", productParams)
            put("device", deviceParams)
            put("user", userParams)
            put("app", appParams)
            put("transactionId", transaction.getTransactionId())
            put("purchaseToken", transaction.purchase.token)

            // The promo code saved for this SKU at purchase launch is included only when one
            // exists.
            val promoCode = getPayloadStorage().getPromoCode(product.skuDetails.sku)
            if (promoCode != null) {
                put("promocode", promoCode)
            }
            if (DeviceUtils.hasAppsFlyerId()) {
                put("appsflyerId", DeviceUtils.getAppsFlyerId())
            }
        }

        return HttpRequest.Builder()
            .url(url)
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, paymentData.toString()))
            .build()
    }

    /**
     * Reads the client's app-update flag on a background thread and calls the consumer on that
     * same background thread, not on the UI thread.
     */
    fun checkAppUpdate(updateAvailable: Consumer<Boolean>) {
        ThreadUtils.invokeInBackground {
            updateAvailable.accept(
                billingClient.isAppUpdateAvailable
            )
        }
    }

    companion object {
        /**
         * Maps known response codes to fixed descriptions. Any other code, such as 99, gives
         * "Unknown error, response code: 99".
         */
        private fun describeResponseCode(responseCode: Int): String {
            return when (responseCode) {
                ResponseCode.ITEM_ALREADY_OWNED.value -> {
                    "Failure to purchase since item is already owned"
                }
                ResponseCode.ITEM_NOT_OWNED.value -> {
                    "Failure to consume since item is not owned"
                }
                ResponseCode.BILLING_UNAVAILABLE.value -> {
                    "This billing API version is not supported for the type requested"
                }
                ResponseCode.SERVICE_UNAVAILABLE.value -> {
                    "The network connection is down"
                }
                ResponseCode.USER_CANCELED.value -> {
                    "User pressed back or canceled a dialog"
                }
                ResponseCode.DEVELOPER_ERROR.value -> {
                    "Invalid arguments provided to the API"
                }
                ResponseCode.ERROR.value -> {
                    "Fatal error during the API action"
                }
                else -> {
                    ("Unknown error, response code: $responseCode")
                }
            }
        }
    }
}
