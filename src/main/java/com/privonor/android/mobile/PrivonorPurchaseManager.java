/*
 * Abstract contract for the purchase operations: finishing a billing flow from a payment result,
 * consuming a decoded purchase token, and querying purchases. Each is asynchronous and reports
 * failure as a BillingResult on the left of an Either.
 */
package com.privonor.android.mobile;

import com.privonor.android.payments.XPayments;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

abstract class PrivonorPurchaseManager {
    static final class QueryResult {
        private final List<Purchase> purchases;

        /**
         * The list is stored as passed in, with no copy.
         */
        QueryResult(List<Purchase> purchases) { this.purchases = purchases; }

        List<Purchase> getPurchases() { return purchases; }
    }

    interface IBundleContentResolver {
        CompletableFuture<Maybe<ProductDetails.BundleDetails>> resolveBundleContentsAsync(
                NonEmptyString bundleId);
    }

    interface ICreateBillingFlowResultCallback {
        /**
         * Receives the order, the total spent in cents and the optional bundle details, and
         * returns either a billing failure or the resulting purchases.
         */
        Either<BillingResult, List<Purchase>> onCreateBillingFlowResult(
                OrderInfo orderInfo,
                long totalSpentCents,
                Maybe<ProductDetails.BundleDetails> bundleDetailsMaybe);
    }

    public abstract CompletableFuture<Optional<Either<BillingResult, List<Purchase>>>>
    completeBillingFlow(XPayments.Result result, OrderInfo orderInfo,
                        IBundleContentResolver bundleContentResolver, ICreateBillingFlowResultCallback callback,
                        ThreadPool threadPool);

    public abstract CompletableFuture<Either<BillingResult, DecodedPurchaseToken>> consume(
            AuthToken authToken, ConsumeParams consumeArgs, DecodedPurchaseToken token,
            AsyncRetryScheduler.RetryPolicy retryPolicy, ThreadPool threadPool,
            Consumer<StartStopWatch> startStopWatchPromise);

    public abstract CompletableFuture<Either<BillingResult, QueryResult>> query(
            AuthToken authToken, QueryPurchasesParams queryArgs, AsyncRetryScheduler.RetryPolicy retryPolicy,
            ThreadPool threadPool, Consumer<StartStopWatch> startStopWatchPromise);
}
