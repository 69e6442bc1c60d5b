/*
 * Keeps a small pool of Facebook interstitial ads loading in advance, so one is ready to show, and
 * exposes that pool as a Queue. Placement ids are used in rotation. The pool is refilled when an
 * ad is removed by object, which happens on dismissal and on load errors other than quota errors.
 * A quota error stops new loads for 30 minutes, and the time is kept in shared preferences so
 * other instances see it. Any successful load lifts that block. Observers are told after each
 * dismissal, and under the FILTER_CLICKED strategy an ad that finishes loading at the head of the
 * queue is shown at once.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.ImpressionListener;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.NotThreadSafe;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AdInterstitialCache")
@NotThreadSafe
public class AdInterstitialCache extends Observable implements ImpressionListener, InterstitialAdListener, Queue<InterstitialAd> {

    private static final Log LOG = Log.getLog(AdInterstitialCache.class);

    /**
     * This is how long loads are blocked after a quota error: an error saved at time T blocks
     * loads until T plus 30 minutes.
     */
    private static final long QUOTA_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(30);

    private final Queue<InterstitialAd> loadedAds;
    private final Deque<String> placementIds;
    private final Context context;
    private final int poolSize;
    /**
     * Counts the errors onError will still act on. It starts at twice the given limit, so a limit
     * of 3 allows 6 handled errors.
     */
    private int remainingErrors;

    /**
     * Only FILTER_CLICKED changes behaviour in this class: it makes onAdLoaded show a freshly
     * loaded head ad.
     */
    private Strategy strategy = Strategy.ON_CREATE;

    public Context getContext() {
        return context;
    }

    public AdInterstitialCache(final Context context, final List<String> placementIds, final int errorLimit) {
        // Only the application context is kept, so the cache holds no reference to the activity
        // that created it.
        this.context = context.getApplicationContext();
        this.placementIds = new ArrayDeque<>(placementIds);
        this.remainingErrors = errorLimit * 2;
        // With no placement ids the pool size is 0, so neither the preload loop nor remove(Object)
        // ever asks nextPlacementId for an id from the empty deque.
        this.poolSize = this.placementIds.isEmpty() ? 0 : 2;
        this.loadedAds = new ArrayDeque<>(poolSize);
        // init pre-load:
        for (int i = 0; i < poolSize; i++) {
            addAd(createAd(nextPlacementId()));
        }
    }

    @Override
    public int size() {
        return loadedAds.size();
    }

    @Override
    public boolean isEmpty() {
        return loadedAds.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return loadedAds.contains(o);
    }

    @NonNull
    @Override
    public Iterator<InterstitialAd> iterator() {
        return loadedAds.iterator();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        return loadedAds.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(final T[] t) {
        return loadedAds.toArray(t);
    }

    @Override
    public boolean add(final InterstitialAd interstitialAd) {
        return addAd(interstitialAd);
    }

    /**
     * Loading starts only for an ad that is not yet loaded and only when no quota block is active.
     * The ad is queued either way, even if it is left unloaded.
     */
    public boolean addAd(final InterstitialAd interstitialAd) {
        if (!interstitialAd.isAdLoaded() && isQuotaAvailable()) {
            interstitialAd.loadAd();
        }
        return loadedAds.add(interstitialAd);
    }

    @Override
    public boolean remove(final Object o) {
        // Only this overload refills the pool: when the queue drops below poolSize, a new ad for
        // the next placement is created and queued. The remove(), poll(), removeAll, retainAll and
        // clear methods never refill it.
        final boolean result = loadedAds.remove(o);
        if (loadedAds.size() < poolSize) {
            addAd(createAd(nextPlacementId()));
        }
        return result;
    }

    @Nullable
    private String nextPlacementId() {
        // Rotates the deque by taking the head id and putting it back at the tail, so ids A, B
        // come out as A, B, A, B.
        final String id = placementIds.pollFirst();
        placementIds.addLast(id);
        return id;
    }

    @NonNull
    private InterstitialAd createAd(final String placementId) {
        // Both listeners are this cache, so every load, error, click, impression and dismissal of
        // the ad arrives at the callbacks below.
        final InterstitialAd interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setImpressionListener(this);
        interstitialAd.setAdListener(this);
        return interstitialAd;
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return loadedAds.containsAll(collection);
    }

    @Override
    public boolean addAll(final Collection<? extends InterstitialAd> collection) {
        // Unlike add, this and offer queue the ads as given, without starting a load or attaching
        // listeners.
        return loadedAds.addAll(collection);
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        return loadedAds.removeAll(collection);
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        return loadedAds.retainAll(collection);
    }

    @Override
    public void clear() {
        loadedAds.clear();
    }

    @Override
    public boolean offer(final InterstitialAd interstitialAd) {
        return offerAd(interstitialAd);
    }

    public void destroyAll() {
        // Clearing the listeners after destroy stops later callbacks from reaching this cache. The
        // destroyed ads stay in the queue.
        for (final InterstitialAd interstitialAd : loadedAds) {
            interstitialAd.destroy();
            interstitialAd.setImpressionListener(null);
            interstitialAd.setAdListener(null);
        }
    }

    public boolean offerAd(final InterstitialAd interstitialAd) {
        return loadedAds.offer(interstitialAd);
    }

    @Override
    public InterstitialAd remove() {
        return removeHead();
    }

    /**
     * Throws NoSuchElementException on an empty queue, while pollAd returns null instead.
     */
    public InterstitialAd removeHead() {
        return loadedAds.remove();
    }

    @Override
    public InterstitialAd poll() {
        return pollAd();
    }

    public InterstitialAd pollAd() {
        return loadedAds.poll();
    }

    @Override
    public InterstitialAd element() {
        return elementAd();
    }

    public InterstitialAd elementAd() {
        return loadedAds.element();
    }

    @Override
    public InterstitialAd peek() {
        return peekAd();
    }

    public InterstitialAd peekAd() {
        return loadedAds.peek();
    }

    @Analytics(name = "Ad", type = Analytics.Type.EVENT)
    @Override
    public void onError(final Ad ad, final @Analytics.Param2(name = "onError", evaluatorClass = "com.zenteno.artisto.app.AdInterstitialCache.AdErrorEvaluator") AdError error) {
        LOG.d("onError : " + ad.getPlacementId() + "error : " + error.getErrorMessage() + " code : " + error.getErrorCode());
        // The budget is decremented for each handled error, so once it reaches 0 later errors are only
        // logged.
        if (remainingErrors > 0) {
            remainingErrors--;
            // A quota error keeps the ad queued and blocks new loads for 30 minutes. Any other
            // error drops the ad, and remove(Object) loads a replacement, which can fail again and
            // use up more of the budget.
            if (isQuotaError(error)) {
                saveQuotaExceededNow();
            } else {
                remove(ad);
            }
        }

        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        final AdErrorDescriber errorDescriber = new AdErrorDescriber();
        logParams.put("onError", String.valueOf(errorDescriber.describeError(error)));
        final boolean debug = errorDescriber.isLoggingEnabled();
        // The event is sent unless the context is a NullContext or the describer reports logging
        // as enabled. isLoggingEnabled returns false, so only a NullContext suppresses it here.
        if (!(ctx instanceof NullContext) && !debug) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }

    }

    private void saveQuotaExceededNow() {
        saveQuotaExceededTime(System.currentTimeMillis());
    }

    private void clearQuotaExceeded() {
        saveQuotaExceededTime(0L);
    }

    private boolean isQuotaAvailable() {
        return !isQuotaExceeded();
    }

    /**
     * Loads are blocked while the current time is within 30 minutes of the saved time. The default
     * of 0 lies far in the past, so nothing is blocked until a quota error is saved.
     */
    private boolean isQuotaExceeded() {
        final long exceedTime = getQuotaExceededTime();
        final long localTime = System.currentTimeMillis();
        return localTime < exceedTime + QUOTA_WAIT_MILLIS;
    }

    private void saveQuotaExceededTime(final long value) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes in the background, and the key is shared by every instance that uses the
        // default preferences.
        prefs.edit().putLong("key_pref_last_ads_quota_exceed", value).apply();
    }

    private long getQuotaExceededTime() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getLong("key_pref_last_ads_quota_exceed", 0L);
    }

    @Analytics(name = "Ad", params = @Analytics.Param2(name = "onAdLoaded"), type = Analytics.Type.EVENT)
    @Override
    public void onAdLoaded(final Ad ad) {
        LOG.d("ad placement : " + ad.getPlacementId());

        final InterstitialAd nextAd = peekAd();
        // The identity check means only the ad at the head of the queue is shown, so a later ad
        // that loads first waits its turn.
        if (nextAd == ad && strategy == Strategy.FILTER_CLICKED) {
            showAd(nextAd);
        }

        // A successful load lifts the quota block at once, even before the 30 minutes are over.
        clearQuotaExceeded();

        LOG.d("onAdLoaded : " + ad + "error : ");

        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        logParams.put("onAdLoaded", String.valueOf(""));
        if (!(ctx instanceof NullContext)) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }
    }

    private boolean isQuotaError(final AdError error) {
        return error.getErrorCode() == 1002;
    }

    private void showAd(final InterstitialAd interstitialAd) {
        interstitialAd.show();
    }

    @Analytics(name = "Ad", params = @Analytics.Param2(name = "onAdClicked"), type = Analytics.Type.EVENT)
    @Override
    public void onAdClicked(final Ad ad) {
        LOG.d("onAdClicked : " + ad);
        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        logParams.put("onAdClicked", String.valueOf(""));
        if (!(ctx instanceof NullContext)) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }

    }

    @Analytics(name = "Ad", params = @Analytics.Param2(name = "onInterstitialDisplayed"), type = Analytics.Type.EVENT)
    @Override
    public void onInterstitialDisplayed(final Ad ad) {
        LOG.d("onInterstitialDisplayed : " + ad);
        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        logParams.put("onInterstitialDisplayed", String.valueOf(""));
        if (!(ctx instanceof NullContext)) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }
    }


    @Analytics(name = "Ad", params = @Analytics.Param2(name = "onInterstitialDismissed"), type = Analytics.Type.EVENT)
    @Override
    public void onInterstitialDismissed(final Ad ad) {
        LOG.d("onInterstitialDismissed : " + ad);

        // Removing the shown ad refills the pool with a new loading ad. setChanged must come
        // before notifyObservers, or Observable sends nothing.
        remove(ad);
        setChanged();
        notifyObservers();

        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        logParams.put("onInterstitialDismissed", String.valueOf(""));
        if (!(ctx instanceof NullContext)) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }


    }

    @Analytics(name = "Ad", params = @Analytics.Param2(name = "onLoggingImpression"), type = Analytics.Type.EVENT)
    @Override
    public void onLoggingImpression(final Ad ad) {
        LOG.d("onLoggingImpression : " + ad);
        final Context ctx = getContext();
        final Map<String, String> logParams = new LinkedHashMap<>();
        logParams.put("onLoggingImpression", String.valueOf(""));
        if (!(ctx instanceof NullContext)) {
            EventLoggers.getEventLogger(ctx).logEvent("Ad_Event", logParams);
        }
    }

    public void setStrategy(final Strategy strategy) {
        this.strategy = strategy;
    }

    public enum Strategy {
        ON_CREATE, FILTER_CLICKED, PROCESSING_DONE
    }

    /**
     * The onError annotation names this class by string in evaluatorClass. describeErrorObject
     * casts its untyped argument to AdError, so it expects only AdError values.
     */
    static class AdErrorDescriber {

        public String describeErrorObject(final Object object) {
            final AdError nextError = (AdError) object;
            return describeError(nextError);
        }

        public String describeError(final AdError error) {
            return String.valueOf("code : " + error.getErrorCode() + " msg : " + error.getErrorMessage());
        }

        public boolean isLoggingEnabled() {
            return false;
        }
    }


}
