/*
 * Defines the follow-up prompts offered after the user shares media, each as a tree of ActionNode
 * dialog steps. Each constant carries a preference-key suffix, a root ActionNode and the fragment
 * arguments it wants. An ActionNode holds title and message string resources, up to three child
 * nodes, three ActionHandler callbacks, three button labels and a TrackingParams. Handlers receive
 * the hosting FragmentActivity and launch intents or finish it, and TrackingParams turns its
 * stored key/value pairs into fresh maps on request. SharingCounter.nextAction picks which
 * constant is used next.
 */
package com.zenteno.artisto.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.smaper.artisto.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.entity.ContentType;

public enum AfterSharingActions {

    /**
     * Single-step prompt with no child nodes. Only the secondary handler is set, and it opens the
     * system share chooser. Its main and selected tracking maps both carry type=Share, and the
     * selected map adds tellFriends=true.
     */
    TEll_FRIENDS("tell_friends", new ActionNode(R.string.hurray, R.string.tell_friends, null, null, null,
            null, new ActionHandler.ShareHandler(), null,
            android.R.string.cancel, R.string.share, android.R.string.cancel,
            new TrackingParams(new Pair[]{new Pair<>("type", "Share")}, new Pair[0],
                    new Pair[]{new Pair<>("type", "Share"), new Pair<>("tellFriends", "true")}, new Pair[0]))) {
        @Override
        public Bundle createFragArgs() {
            // Puts stream_loading_allowed=false into the arguments. MOST_POPULAR returns an empty
            // Bundle instead, so for it the key is absent rather than false.
            Bundle bundle = new Bundle();
            bundle.putBoolean("stream_loading_allowed", false);
            return bundle;
        }
    },

    /**
     * Single-step prompt whose three handler slots are all null, so no ActionHandler work is
     * attached to it. Its accept label is the hottest string, and its selected map adds Watch=true
     * to type=TheBest.
     */
    MOST_POPULAR("most_popular", new ActionNode(R.string.hurray, R.string.see_what_others_are_sharing, null, null,
            null, null, null, null,
            android.R.string.cancel, R.string.hottest, android.R.string.cancel,
            new TrackingParams(new Pair[]{new Pair<>("type", "TheBest")}, new Pair[0],
                    new Pair[]{new Pair<>("type", "TheBest"), new Pair<>("Watch", "true")}, new Pair[0]))) {
        @Override
        public Bundle createFragArgs() {
            return new Bundle();
        }
    },

    /**
     * Two-level prompt. The root's two handlers are plain ActionHandler instances whose perform
     * does nothing. The positive child asks for feedback, with FinishHandler as primary and
     * FeedbackHandler as secondary. The negative child asks for a store rating, with FinishHandler
     * and RateInStoreHandler. Tracking mirrors this: the root's alt map records enjoy=false and
     * its selected map enjoy=true, and each child records false or true for its own choice in the
     * same way.
     */
    RATE_APP("rate_app", new ActionNode(R.string.hurray, R.string.enjoy_app,
            new ActionNode(R.string.empty, R.string.give_feedback_question, null, null, null,
                    new ActionHandler.FinishHandler(), new ActionHandler.FeedbackHandler(), null,
                    R.string.later, R.string.give_feedback, android.R.string.cancel,
                    new TrackingParams(new Pair[0],
                            new Pair[]{new Pair<>("type", "Rate"), new Pair<>("giveFeedback", "false")},
                            new Pair[]{new Pair<>("type", "Rate"), new Pair<>("giveFeedback", "true")},
                            new Pair[0])),
            new ActionNode(R.string.cool, R.string.rate_app_question, null, null, null,
                    new ActionHandler.FinishHandler(), new ActionHandler.RateInStoreHandler(), null,
                    R.string.later, R.string.open_market, android.R.string.cancel,
                    new TrackingParams(new Pair[0],
                            new Pair[]{new Pair<>("type", "Rate"), new Pair<>("rateInStore", "false")},
                            new Pair[]{new Pair<>("type", "Rate"), new Pair<>("rateInStore", "true")},
                            new Pair[0])),
            null, new ActionHandler(), new ActionHandler(), null,
            R.string.not_really, R.string.yeah, android.R.string.cancel,
            new TrackingParams(new Pair[]{new Pair<>("type", "Rate")},
                    new Pair[]{new Pair<>("type", "Rate"), new Pair<>("enjoy", "false")},
                    new Pair[]{new Pair<>("type", "Rate"), new Pair<>("enjoy", "true")},
                    new Pair[0]))) {
        @Override
        public Bundle createFragArgs() {
            // Same arguments as TEll_FRIENDS: stream_loading_allowed is false.
            Bundle bundle = new Bundle();
            bundle.putBoolean("stream_loading_allowed", false);
            return bundle;
        }
    };

    /**
     * Suffix that SharingCounter.ExpandedSharingCounter appends to its preference key, which gives
     * each constant its own shown-count entry.
     */
    private final String mPrefsSuffix;
    /**
     * Root of this constant's prompt tree. It is built once when the enum class loads and is
     * shared by every showing.
     */
    private final ActionNode mNode;


    AfterSharingActions(String prefsSuffix, ActionNode node) {
        mPrefsSuffix = prefsSuffix;
        mNode = node;
    }

    public String getPrefsSuffix() {
        return mPrefsSuffix;
    }

    public ActionNode getNode() {
        return mNode;
    }

    /**
     * Each constant builds a new Bundle per call, so callers may modify the result without
     * affecting later calls.
     */
    public abstract Bundle createFragArgs();

    /**
     * Base callback with an empty perform, used directly where a step needs no action. Subclasses
     * call super.perform first, which does nothing here.
     */
    public static class ActionHandler {

        public void perform(FragmentActivity activity) {

        }

        public static class ShareHandler extends ActionHandler {
            @Override
            public void perform(FragmentActivity activity) {
                super.perform(activity);

                // Plain-text send intent whose only payload is the sharing_intent_text resource.
                // It is read with getText, so any styling in the resource is kept.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(ContentType.DEFAULT_TEXT.getMimeType());
                CharSequence text = activity.getResources().getText(R.string.sharing_intent_text);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                // resolveActivity returns null when no installed app handles the intent. In that
                // case a toast is shown and the activity stays open. Otherwise the chooser is
                // started and the host activity finishes immediately.
                if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent.createChooser(shareIntent, activity.getResources()
                            .getString(R.string.tell_friends)));
                    activity.finish();
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT).show();
                }
            }
        }

        public static class FeedbackHandler extends ActionHandler {
            /**
             * Appends the locale's language code as an app_lang query parameter: rawUrl X with a
             * French locale gives X?app_lang=fr. A '?' is always added, so the raw URL is expected
             * to carry no query of its own.
             */
            private static String getUrl(String rawUrl, Locale locale) {
                String language = locale.getLanguage();
                return rawUrl + "?app_lang=" + language;
            }

            @Override
            public void perform(FragmentActivity activity) {
                super.perform(activity);
                // Takes the locale from the activity's resource configuration, so the language
                // follows that configuration rather than being looked up separately.
                final String url = getUrl(activity.getString(R.string.give_feedback_url),
                        activity.getResources().getConfiguration().locale);
                final Intent feedbackIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                // Same resolveActivity guard as ShareHandler, but the activity is not finished
                // after the chooser opens.
                if (feedbackIntent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(Intent
                            .createChooser(feedbackIntent, activity.getString(R.string.give_feedback)));
                } else {
                    Toast.makeText(activity.getApplicationContext(), R.string.no_browser_to_open_link, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }

        public static class FinishHandler extends ActionHandler {
            @Override
            public void perform(FragmentActivity activity) {
                super.perform(activity);
                // Closes the host activity without launching anything.
                activity.finish();
            }
        }

        public static class RateInStoreHandler extends ActionHandler {
            @Override
            public void perform(FragmentActivity activity) {
                super.perform(activity);
                // Builds the intent with the application object and starts it from the activity.
                // The package name is fixed to com.smaper.artisto.
                activity.startActivity(marketIntent(activity.getApplication(), "com.smaper.artisto"));
            }

            private static Intent buildViewIntent(String uri) {
                // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-Activity context.
                // marketIntent needs this because it accepts any Context.
                return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            public static Intent marketIntent(Context context, @NonNull String packageName) {
                return buildViewIntent(buildMarketUrl(context, packageName));
            }

            // Uses the native market link when a market app is installed, the web link otherwise.
            private static String buildMarketUrl(Context context, @NonNull String packageName) {
                boolean playMarketInstalled = false;
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed. The empty catch leaves the flag false in that case.
                    playMarketInstalled = context.getPackageManager().getPackageInfo("com.android.vending", 0) != null;
                } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                }

                int templateId = R.string.play_market_native_link_template;
                if (!playMarketInstalled) {
                    boolean playStoreInstalled = false;
                    try {
                        playStoreInstalled = context.getPackageManager().getPackageInfo("com.google.market", 0) != null;
                    } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
                    }
                    // If either package is present, the native template is used. The web template
                    // applies only when both are missing.
                    templateId = playStoreInstalled ? R.string.play_market_native_link_template : R.string.play_market_web_link_template;
                }
                return formatUrl(context.getString(templateId), packageName);
            }

            private static String formatUrl(@NonNull String template, @NonNull String arg) {
                // String.format fills the template's specifier with the package name. A template
                // with no specifier comes back unchanged, and one needing two arguments throws.
                return String.format(template, arg);
            }
        }

    }

    /**
     * Four groups of key/value pairs attached to a node, named main, alt, selected and unselected.
     * An empty array is passed wherever a group records nothing.
     */
    public static class TrackingParams {
        private final List<Pair<String, String>> mainPairs;
        private final List<Pair<String, String>> altPairs;
        private final List<Pair<String, String>> selectedPairs;
        private final List<Pair<String, String>> unselectedPairs;


        public TrackingParams(Pair<String, String>[] mainPairs, Pair<String, String>[] altPairs,
                              Pair<String, String>[] selectedPairs,
                              Pair<String, String>[] unselectedPairs) {
            // Arrays.asList wraps each array without copying, so each list is a fixed-size view
            // over the array passed in.
            this.mainPairs = Arrays.asList(mainPairs);
            this.altPairs = Arrays.asList(altPairs);
            this.selectedPairs = Arrays.asList(selectedPairs);
            this.unselectedPairs = Arrays.asList(unselectedPairs);
        }

        public Map<String, String> mainMap() {
            return toMap(mainPairs);
        }

        public Map<String, String> altMap() {
            return toMap(altPairs);
        }

        public Map<String, String> selectedMap() {
            return toMap(selectedPairs);
        }

        public Map<String, String> unselectedMap() {
            return toMap(unselectedPairs);
        }

        /**
         * Builds a fresh HashMap on every call, so callers may change it freely. If two pairs
         * share a key the later one wins, e.g. [(type,Rate),(type,Share)] gives {type=Share}. An
         * empty list gives an empty map.
         */
        private Map<String, String> toMap(List<Pair<String, String>> list) {
            Map<String, String> map = new HashMap<>();
            for (Pair<String, String> pair : list) {
                map.put(pair.first, pair.second);
            }
            return map;
        }
    }


    /**
     * One dialog step. It holds what to show (title, message and three button labels), three
     * handlers, and which child node, if any, follows in each direction. A node whose three
     * children are all null is a leaf of the tree.
     */
    public static class ActionNode {

        @StringRes
        private final int declineTextRes;
        @StringRes
        private final int acceptTextRes;
        @StringRes
        private final int cancelTextRes;
        private final TrackingParams trackingParams;
        private final ActionHandler primaryHandler;
        private final ActionHandler secondaryHandler;
        private final ActionHandler tertiaryHandler;

        private int titleRes;
        private int messageRes;
        @Nullable
        private final ActionNode positiveNode;
        @Nullable
        private final ActionNode negativeNode;
        @Nullable
        private final ActionNode neutralNode;

        public ActionNode(@StringRes int titleRes,
                          @StringRes int messageRes,
                          @Nullable ActionNode positiveNode,
                          @Nullable ActionNode negativeNode,
                          @Nullable ActionNode neutralNode,
                          ActionHandler primaryHandler,
                          ActionHandler secondaryHandler,
                          ActionHandler tertiaryHandler,
                          @StringRes int declineTextRes,
                          @StringRes int acceptTextRes,
                          @StringRes int cancelTextRes,
                          TrackingParams trackingParams) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.positiveNode = positiveNode;
            this.negativeNode = negativeNode;
            this.neutralNode = neutralNode;
            this.primaryHandler = primaryHandler;
            this.secondaryHandler = secondaryHandler;
            this.tertiaryHandler = tertiaryHandler;
            this.declineTextRes = declineTextRes;
            this.acceptTextRes = acceptTextRes;
            this.cancelTextRes = cancelTextRes;
            this.trackingParams = trackingParams;
        }

        @StringRes
        public int declineTextRes() {
            return declineTextRes;
        }

        @StringRes
        public int acceptTextRes() {
            return acceptTextRes;
        }

        @StringRes
        public int cancelTextRes() {
            return cancelTextRes;
        }

        /**
         * The accessor names use left and right while the fields use positive and negative:
         * leftNode returns the positive child and rightNode the negative child.
         */
        @Nullable
        public ActionNode leftNode() {
            return positiveNode;
        }

        @Nullable
        public ActionNode rightNode() {
            return negativeNode;
        }

        @Nullable
        public ActionNode neutralNode() {
            return neutralNode;
        }

        public ActionHandler primaryHandler() {
            return primaryHandler;
        }

        public ActionHandler secondaryHandler() {
            return secondaryHandler;
        }

        public ActionHandler tertiaryHandler() {
            return tertiaryHandler;
        }

        public int messageRes() {
            return messageRes;
        }

        public int titleRes() {
            return titleRes;
        }

        public TrackingParams trackingParams() {
            return trackingParams;
        }
    }
}
