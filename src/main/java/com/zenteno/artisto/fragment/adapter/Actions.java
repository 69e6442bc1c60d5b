/*
 * Defines the fixed set of share targets: each constant bundles an icon, a display-name resource,
 * a plain title and the ShareAction delegate that performs the share. Each delegate is built with
 * a message resource and a request code. getTitleByRequestCode maps that request code back to the
 * title, so a result arriving with the code can be tied to its target.
 */
package com.zenteno.artisto.fragment.adapter;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.smaper.artisto.R;
import com.vk.sdk.VKServiceActivity;
import com.zenteno.artisto.app.BaseProcessingAndShareActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Actions {
	INSTAGRAM(
		R.drawable.ic_instagram,
		R.string.instagram,
		"Instagram",
		new ShareAction.ClipboardShareAction.InstagramShareAction(R.string.instagram_missing, 199)
	),
	FB(
		R.drawable.ic_fb,
		R.string.facebook,
		"Facebook",
		new ShareAction.ClipboardShareAction.FacebookShareAction(R.string.fb_missing, 201)
	),
	VK(
		R.drawable.ic_vk,
		R.string.vk,
		"Vk",
		new ShareAction.ClipboardShareAction.VkShareAction(-1, VKServiceActivity.VKServiceType.Authorization.getOuterCode())
	),
	OK(
		R.drawable.ic_ok,
		R.string.odnoklassniki,
		"Ok",
		new ShareAction.ClipboardShareAction.OkShareAction(0, ru.ok.android.sdk.Shared.OK_AUTH_REQUEST_CODE)
	),
	ICQ(
		R.drawable.ic_icq,
		R.string.icq,
		"Icq",
		new ShareAction.ClipboardShareAction.IcqShareAction(R.string.icq_missing, 202)
	),
	DEFAULT(
		R.drawable.ic_share,
		R.string.share,
		"Other",
		new ShareAction.ClipboardShareAction.OtherShareAction(0, 200)
	),
	DOWNLOAD(
		R.drawable.ic_download,
		R.string.download,
		"Save",
		new ShareAction.SaveShareAction()
	);

	@DrawableRes
	private final int mLogo;

	@StringRes
	private final int mName;

    private final String mTitle;

	private final ShareAction<BaseProcessingAndShareActivity> mDelegate;

	Actions(@DrawableRes int logo, @StringRes int name, String title, ShareAction<BaseProcessingAndShareActivity> delegate) {
		mLogo = logo;
		mName = name;
        mTitle = title;
		mDelegate = delegate;
	}

	public int getLogo() {
		return mLogo;
	}

	public int getName() {
		return mName;
	}
	public ShareAction<BaseProcessingAndShareActivity> getDelegate() {
		return mDelegate;
	}

	/**
	 * Copies into an ArrayList because the list from Arrays.asList has a fixed size; the copy can
	 * have items added or removed.
	 */
	static List<Actions> toList() {
		return new ArrayList<>(Arrays.asList(Actions.values()));
	}

    /**
     * Scans the constants in declaration order and returns the title of the first whose delegate
     * request code matches, so a duplicate code resolves to the earlier constant; for example, 200
     * gives "Other". Returns "UNKNOWN" when nothing matches.
     */
    public static String getTitleByRequestCode(int requestCode) {
        for (Actions el : values()) {
            if (el.mDelegate.requestCode == requestCode) {
                return el.mTitle;
            }
        }
        return "UNKNOWN";
    }
}
