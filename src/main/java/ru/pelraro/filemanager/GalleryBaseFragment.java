/*
 * Base fragment for a gallery grid hosted by GalleryActivity. When attached, it reads theme
 * attributes (grid padding and the drawables shown for broken items) and takes the bitmap cache
 * and thumbnail source from the activity. On resume it registers itself with the activity as the
 * current fragment and as an animator update listener, and it unregisters the listener on pause.
 * Grid geometry comes from the display size and the subclass's minimum column width; that geometry
 * also sizes the recycled view pool. Two item decorations add padding and bar offsets to the first
 * and last rows, and each animation frame re-adds the padding decorator so those offsets are
 * recomputed.
 */
package ru.pelraro.filemanager;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;

import java.io.Serializable;

import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseGridFragment")
public abstract class GalleryBaseFragment extends Fragment implements ValueAnimator.AnimatorUpdateListener
{
	public static final String GALLERY_SHOW_EXTRA_PARAMS = "GALLERY_SHOW_EXTRA_PARAMS";

	/**
	 * Number of extra view holders kept in the recycled view pool beyond one screen of cells; see
	 * setRecyclerView.
	 */
	public static final int CACHED_ITEMS = 5;

	private static final Log LOG = Log.getLog(GalleryBaseFragment.class);

	/**
	 * Pixel gap added above the first row and below the last row by GridPaddingDecorator; 0 when
	 * the theme leaves gridPadding unset.
	 */
	private int mGridPadding = 0;
	protected GalleryParams mGalleryParams;
	private BitmapMemoryCache mCache;
	private RecyclerView mRecyclerView;
	/**
	 * Kept in a field so onAnimationUpdate can remove and re-add this exact instance.
	 */
	private GridPaddingDecorator mPaddingItemDecorator;
	private ThumbnailSource mThumbnailSource;
	private BrokenResourceProvider mBrokenResourceProvider;

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// With any other host, the cache and thumbnail source stay null.
		if (context instanceof GalleryActivity)
		{
			GalleryActivity galleryActivity = (GalleryActivity) context;
			setCache(galleryActivity.getBitmapCache());
			setThumbnailSource(galleryActivity.getThumbnailSource());
		}
	}

	protected void setCache(final BitmapMemoryCache cache)
	{
		mCache = cache;
	}

	/**
	 * The support Fragment's onAttach(Context) calls this overload when the host is an activity,
	 * so the theme attributes are read during the super call, before the cache and thumbnail
	 * source are set.
	 */
	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		initAttributes();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume resets the toolbar animator's layout listener; the casts here require the
		// host to be a GalleryActivity.
		addLayoutListener();
		GalleryActivity galleryActivity = ((GalleryActivity) getActivity());
		// Registered only while resumed, so toolbar animation frames reach onAnimationUpdate only
		// between onResume and onPause.
		galleryActivity.addUpdateListener(this);
		galleryActivity.setFragment(this);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		GalleryActivity galleryActivity = ((GalleryActivity) getActivity());
		galleryActivity.removeUpdateListener(this);
	}

	protected void addLayoutListener()
	{
		((GalleryActivity) getActivity()).getToolBarAnimator().resetLayoutListener();
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		((FileSelectionCallback) getActivity()).setSelectAllListener(selectAllListener);
		((FileSelectionCallback) getActivity()).updateBottomBar();
	}

	private void initAttributes()
	{
		// Stays null if obtainStyledAttributes throws, so the finally block recycles only an array
		// that was actually obtained.
		TypedArray a = null;
		try
		{
			// Load the styled attributes and set their properties
			a = getActivity().getTheme().obtainStyledAttributes(
					null, R.styleable.GalleryTheme, 0, 0
			);

			setGridPadding(a.getDimensionPixelSize(R.styleable.GalleryTheme_gridPadding, 0));

			// The drawables are resolved here, while the TypedArray is still open, because the
			// finally block recycles it.
			mBrokenResourceProvider = new BrokenResourceDrawables(getActivity(), a);
		}
		finally
		{
			if (a != null)
			{
				a.recycle();
			}
		}
	}

	protected abstract int getColumnMinWidth();

	protected abstract void notifyDataSetChanged();

	public void setGridPadding(final int padding)
	{
		mGridPadding = padding;
	}

	/**
	 * Display width divided by the column count, rounded; e.g. 1080 px over 3 columns gives 360.
	 */
	protected int getApproximateColumnWidth()
	{
		return Math.round((float) getDisplaySize().x / (float) getColumnCount());
	}

	protected int getColumnCount()
	{
		// Integer division rounds down: 1080 / 300 gives 3 columns, and a minimum width larger
		// than the display gives 0.
		return getDisplaySize().x / getColumnMinWidth();
	}

	protected int getRowCount()
	{
		// The minimum column width doubles as the row height, so 1920 / 300 gives 6 rows.
		return getDisplaySize().y / getColumnMinWidth();
	}

	private Point getDisplaySize()
	{
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	protected void addItemDecorators(
			final RecyclerView recyclerView,
			final GridLayoutManager layoutManager,
			final RecyclerView.Adapter adapter)
	{
		// Only the padding decorator is stored; the toolbar decorator is never removed.
		mPaddingItemDecorator = new GridPaddingDecorator(layoutManager, adapter);
		recyclerView.addItemDecoration(mPaddingItemDecorator);
		recyclerView.addItemDecoration(new ToolbarOffsetDecorator(layoutManager, adapter));
	}

	public void setRecyclerView(final RecyclerView recyclerView)
	{
		mRecyclerView = recyclerView;
		// Pool for view type 0 holds one screen of cells plus CACHED_ITEMS, e.g. 6 rows × 3
		// columns + 5 = 23.
		mRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, getRowCount() * getColumnCount() + CACHED_ITEMS);
	}

	public RecyclerView getRecyclerView()
	{
		return mRecyclerView;
	}

	@Override
	public void onAnimationUpdate(final ValueAnimator animation)
	{
		// The same padding decorator instance is removed and added again to refresh the offsets.
		mRecyclerView.removeItemDecoration(mPaddingItemDecorator);
		mRecyclerView.addItemDecoration(mPaddingItemDecorator);
	}

	public abstract void onSelectAll();

	private View.OnClickListener selectAllListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			onSelectAll();
		}
	};

	/**
	 * With an empty back stack the activity finishes; otherwise one entry is popped and executed
	 * at once, so the change is applied before returning. Does nothing once detached.
	 */
	public void handleBackButton()
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			if (fragmentManager.getBackStackEntryCount() == 0)
			{
				activity.finish();
			}
			else
			{
				fragmentManager.popBackStack();
				fragmentManager.executePendingTransactions();
			}
		}
	}

	public ThumbnailSource getThumbnailSource()
	{
		return mThumbnailSource;
	}

	public void setThumbnailSource(final ThumbnailSource thumbnailSource)
	{
		mThumbnailSource = thumbnailSource;
	}


	protected long getOneImageMaxSize(final int columnCount)
	{
		// Uses 70% of the memory cache, split between the items.
		return Math.round((double) mCache.getMemoryCacheMaxSize() / (double) columnCount * 0.7);
	}

	public BrokenResourceProvider getBrokenResourceProvider()
	{
		return mBrokenResourceProvider;
	}

	/**
	 * The default ItemDecoration offsets are zero, so only the top and bottom of the edge rows
	 * change. RecyclerView sums the offsets from all decorations, so a top-row cell gets the
	 * padding plus the toolbar height.
	 */
	public class GridPaddingDecorator extends BaseGridDecorator
	{

		public GridPaddingDecorator(
				final GridLayoutManager layoutManager,
				final RecyclerView.Adapter<?> adapter)
		{
			super(layoutManager, adapter);
		}

		@Override
		public void getItemOffsets(
				final Rect outRect,
				final View view,
				final RecyclerView parent,
				final RecyclerView.State state)
		{
			super.getItemOffsets(outRect, view, parent, state);
			int position = parent.getChildViewHolder(view).getAdapterPosition();
			outRect.top = isTopRow(position) ? mGridPadding : 0;
			outRect.bottom = isBottomRow(position) ? mGridPadding : 0;
		}
	}

	/**
	 * Moves the first row down by the toolbar height and the last row up by the bottom bar height,
	 * read from the activity on every layout pass.
	 */
	public class ToolbarOffsetDecorator extends BaseGridDecorator
	{

		public ToolbarOffsetDecorator(
				final GridLayoutManager layoutManager,
				final RecyclerView.Adapter<?> adapter)
		{
			super(layoutManager, adapter);
		}

		@Override
		public void getItemOffsets(
				final Rect outRect,
				final View view,
				final RecyclerView parent,
				final RecyclerView.State state)
		{
			super.getItemOffsets(outRect, view, parent, state);
			int position = parent.getChildViewHolder(view).getAdapterPosition();
			outRect.left = 0;
			outRect.top = isTopRow(position) ? getTopOffset() : 0;
			outRect.right = 0;
			outRect.bottom = isBottomRow(position) ? getBottomOffset() : 0;
		}

		protected int getTopOffset()
		{
			return ((GalleryActivity) getActivity()).getToolbarHeight();
		}

		protected int getBottomOffset()
		{
			return ((GalleryActivity) getActivity()).getBottomBarHeight();
		}
	}


	/**
	 * Row tests shared by both decorators; they count adapter positions, so they match rows only
	 * when every item spans one column.
	 */
	private class BaseGridDecorator extends RecyclerView.ItemDecoration
	{

		final GridLayoutManager mLayoutManager;
		final RecyclerView.Adapter<?> mAdapter;

		private BaseGridDecorator(
				final GridLayoutManager layoutManager,
				final RecyclerView.Adapter<?> adapter)
		{
			mLayoutManager = layoutManager;
			mAdapter = adapter;
		}

		boolean isBottomRow(final int position)
		{
			// Size of the last row: 10 items with 3 spans gives 1, so only position 9 is in it; 9
			// items gives 0, which becomes 3, so positions 6–8 are in it.
			int lastItemsCount = mAdapter.getItemCount() % mLayoutManager.getSpanCount();
			if (lastItemsCount == 0)
			{
				lastItemsCount = mLayoutManager.getSpanCount();
			}

			return mAdapter.getItemCount() - position <= lastItemsCount;
		}

		boolean isTopRow(final int position)
		{
			// The first spanCount positions, e.g. 0–2 for 3 columns.
			return position < mLayoutManager.getSpanCount();
		}
	}

	/**
	 * Carries the show-video and show-images flags in both Parcelable and Serializable form.
	 */
	public static class GalleryParams implements Parcelable, Serializable
	{
		private static final long serialVersionUID = -2928616125788409300L;

		private final boolean showVideo;
		private final boolean showImages;

		public GalleryParams(final boolean showVideo, final boolean showImages)
		{
			this.showVideo = showVideo;
			this.showImages = showImages;
		}

		public boolean isShowVideo()
		{
			return showVideo;
		}

		public boolean isShowImages()
		{
			return showImages;
		}

		// Parcelable realization

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			// Each flag is written as one byte; the order must match the Parcel constructor.
			dest.writeByte(showVideo ? (byte) 1 : (byte) 0);
			dest.writeByte(showImages ? (byte) 1 : (byte) 0);
		}

		public static final Parcelable.Creator<GalleryBaseFragment.GalleryParams> CREATOR
				= new Parcelable.Creator<GalleryBaseFragment.GalleryParams>()
		{
			@Override
			public GalleryBaseFragment.GalleryParams createFromParcel(final Parcel in)
			{
				return new GalleryBaseFragment.GalleryParams(in);
			}

			@Override
			public GalleryBaseFragment.GalleryParams[] newArray(final int size)
			{
				return new GalleryBaseFragment.GalleryParams[size];
			}
		};

		/**
		 * Reads the bytes in the order writeToParcel wrote them, and any nonzero byte means true.
		 */
		protected GalleryParams(final Parcel in)
		{
			showVideo = in.readByte() != 0;
			showImages = in.readByte() != 0;
		}
	}

	/**
	 * Four drawables resolved once from the theme at attach time and handed out as the same
	 * instances on every call.
	 */
	private static class BrokenResourceDrawables implements BrokenResourceProvider
	{

		private Drawable mBrokenVideoBgDrawable;
		private Drawable mBrokenVideoDrawable;
		private Drawable mBrokenImageDrawable;
		private Drawable mBrokenImageBgDrawable;

		BrokenResourceDrawables(
				final Context context,
				final TypedArray typedArray)
		{
			init(context, typedArray);
		}

		private void init(final Context context, final TypedArray a)
		{
			mBrokenImageDrawable = VectorDrawableCompat.create(
					context.getResources(),
					a.getResourceId(R.styleable.GalleryTheme_brokenImage, 0),
					context.getTheme());

			// If a background attribute is unset, it falls back to the transparent colour
			// resource.
			mBrokenImageBgDrawable = ContextCompat.getDrawable(
					context,
					a.getResourceId(R.styleable.GalleryTheme_brokenImageBackground, android.R.color.transparent));

			mBrokenVideoDrawable = VectorDrawableCompat.create(
					context.getResources(),
					a.getResourceId(R.styleable.GalleryTheme_brokenVideo, 0),
					context.getTheme());

			mBrokenVideoBgDrawable = ContextCompat.getDrawable(
					context,
					a.getResourceId(R.styleable.GalleryTheme_brokenVideoBackground, android.R.color.transparent));
		}

		@Override
		public Drawable getBrokenVideoBackground()
		{
			return mBrokenVideoBgDrawable;
		}

		@Override
		public Drawable getBrokenVideo()
		{
			return mBrokenVideoDrawable;
		}

		@Override
		public Drawable getBrokenImageBackground()
		{
			return mBrokenImageBgDrawable;
		}

		@Override
		public Drawable getBrokenImage()
		{
			return mBrokenImageDrawable;
		}

	}
}
