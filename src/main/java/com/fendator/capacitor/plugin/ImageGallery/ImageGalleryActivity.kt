/*
 * Lists the gallery items passed in the launching intent in a RecyclerView that toggles between a
 * staggered grid and a single-column list, and opens a full-screen StfalconImageViewer when an
 * item is tapped or a display index is given. Intent extras set the title, colours, back button,
 * starting layout and whether the layout toggle menu is shown. While the viewer is open, each page
 * change stores the new position, scrolls the list to it and passes that cell's thumbnail to the
 * viewer, so closing animates back into the right cell. Viewer images are loaded asynchronously
 * with Coil.
 */
package com.fendator.capacitor.plugin.ImageGallery

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import coil.Coil
import coil.request.ImageRequest
import com.fendator.capacitor.R
import com.fendator.capacitor.plugin.Tracking.FendatorTracking
import com.fendator.capacitor.util.activity.getDrawableIdentifier
import com.fendator.capacitor.util.activity.runOnUiThreadWithDelay
import com.fendator.capacitor.util.recyclerview.onItemClick
import com.stfalcon.imageviewer.StfalconImageViewer
import com.stfalcon.imageviewer.loader.ImageLoader
import com.stfalcon.imageviewer.viewer.viewholder.ViewHolderLoader

class ImageGalleryActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: ImageGalleryAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewer: StfalconImageViewer<GalleryItem>
    /**
     * Set only after the viewer is shown and cleared by its dismiss listener, so a second tap
     * while the viewer is open does not build another one.
     */
    private var viewerIsOpen: Boolean = false

    // Scroll position of RecyclerView
    private var recyclerViewScrollPosition: Int = 0
    /**
     * Adapter position of the item the viewer currently shows. recyclerViewScrollPosition is set
     * equal to it once that cell's view holder has been passed to the viewer, so while the two
     * differ an update is still pending.
     */
    private var transitionDestinationPosition: Int = 0

    // Devices restricted to portrait are treated as phones
    private val isPhone by lazy { resources.getBoolean(R.bool.portrait_only) }
    private val gridIconResId by lazy {
        getDrawableIdentifier(
            this, "grid_48"
        )
    }
    private val listIconResId by lazy {
        getDrawableIdentifier(
            this, "list_48"
        )
    }
    private val galleryLayout by lazy { intent.getStringExtra("galleryLayout") ?: "auto" }
    /**
     * "grid" always gives true, "auto" gives true only when not a phone, and any other value, such
     * as "list", gives false. It is computed once, from the launch extras only.
     */
    private val shouldShowGrid by lazy {
        if (galleryLayout == "grid") true
        else galleryLayout == "auto" && !isPhone
    }

    private val recyclerViewAnimation by lazy {
        AnimationUtils.loadLayoutAnimation(this, R.anim.recyclerview_layout_animation)
    }
    /**
     * Parsed with Color.parseColor in onCreate, which throws IllegalArgumentException for a string
     * it cannot read.
     */
    private val backgroundColor by lazy { intent.getStringExtra("backgroundColor") ?: "#FF0000" }
    /**
     * The default 0 is a fully transparent colour int, which is then used to tint the menu icon.
     */
    private val textColor by lazy { intent.getIntExtra("textColor", 0) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val backgroundColorDrawable = ColorDrawable(Color.parseColor(backgroundColor))
        this.supportActionBar?.setBackgroundDrawable(backgroundColorDrawable)

        // Draw edge to edge behind the system bars; the frame layout below is
        // padded by the top window inset so the content stays below the status bar.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setContentView(R.layout.activity_image_gallery)

        val title = intent.getStringExtra("title") ?: resources.getString(R.string.gallery_title_default)
        setTitle(title)

        val showBackButton = intent.getBooleanExtra("showBackButton", true)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButton)
        supportActionBar?.setDisplayShowHomeEnabled(showBackButton)

        val frameLayout = findViewById<FrameLayout>(R.id.frame_layout)
        // Runs on every insets dispatch, so the padding follows status bar changes. Returning the
        // insets unchanged lets child views still receive them.
        frameLayout.setOnApplyWindowInsetsListener { view, insets ->
            frameLayout.setPadding(0, insets.systemWindowInsetTop, 0, 0)
            insets
        }

        // Without this extra the activity fails on start. Each element is cast, so a Parcelable of
        // any other type throws ClassCastException.
        val galleryItems: Array<GalleryItem> =
            (intent.getParcelableArrayExtra("galleryItems")
                ?: throw RuntimeException("`galleryItems` not provided")).map { it as GalleryItem }
                .toTypedArray()

        // -1 means show the gallery only, without opening the viewer.
        val displayIndex = intent.getIntExtra("displayIndex", -1)

        viewManager = if (shouldShowGrid) {
            getStaggeredLayoutManagerForOrientation(resources.configuration.orientation)
        } else {
            getLinearLayoutManager()
        }
        // Stable ids must be set before the adapter is attached below, because
        // RecyclerView.Adapter throws once observers are registered.
        viewAdapter = ImageGalleryAdapter(galleryItems).apply { setHasStableIds(true) }

        recyclerView = findViewById<RecyclerView>(R.id.recyclerview).apply {
            layoutManager = viewManager
            adapter = viewAdapter
            setHasFixedSize(false)

            onItemClick { _, position, view ->
                launchViewer(galleryItems, position, view)
            }

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Both positions start at 0 and launchViewer sets them equal, so scrolls
                    // before any page change return here, and the lateinit viewer is not read
                    // before it is assigned.
                    if (recyclerViewScrollPosition == transitionDestinationPosition) return

                    // After onImageChange scrolls, the target cell may not be laid out yet, so
                    // each scroll event retries until its view holder exists.
                    updateViewerDestinationImageView()
                }
            })
        }

        // No start view is passed, so the viewer opens without a transition from a thumbnail.
        // After 100 ms the list is scrolled to the item and its cell is passed to the viewer so
        // that dismissal can animate back into it.
        if (displayIndex > -1) {
            launchViewer(galleryItems, displayIndex)
            runOnUiThreadWithDelay(100L) {
                recyclerView.scrollToPosition(displayIndex)
                updateViewerDestinationImageView()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // From API 28 the status bar is blacked out only when the display reports a cutout. Older
        // versions always get black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (window.decorView.rootWindowInsets.displayCutout != null) {
                window.statusBarColor = Color.BLACK
            }
        } else {
            window.statusBarColor = Color.BLACK
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (intent.getBooleanExtra("allowGalleryLayoutChange", true)) {
            menuInflater.inflate(R.menu.menu_gallery, menu)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val gridIcon = menu.findItem(R.id.action_grid)
        // The icon shows the layout the toggle would switch to: the list icon while in grid mode.
        gridIcon?.setIcon(if (shouldShowGrid) listIconResId else gridIconResId)
        setMenuItemTint(gridIcon)

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_grid -> {
                // The cached image heights are reset because the switch changes the column width.
                viewAdapter.resetImageHeights()
                recyclerView.layoutAnimation = recyclerViewAnimation
                // The current layout manager is checked instead of shouldShowGrid, so the toggle
                // alternates correctly however many times it is pressed.
                when (recyclerView.layoutManager) {
                    is StaggeredGridLayoutManager -> {
                        recyclerView.layoutManager = getLinearLayoutManager()
                        item.setIcon(gridIconResId)

                        FendatorTracking.gallerySwitchedToListView()
                    }
                    else -> {
                        recyclerView.layoutManager =
                            getStaggeredLayoutManagerForOrientation(resources.configuration.orientation)
                        item.setIcon(listIconResId)
                        FendatorTracking.gallerySwitchedToGridView()
                    }
                }
                setMenuItemTint(item)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setMenuItemTint(item: MenuItem?) {
        // SRC_ATOP paints textColor over the opaque pixels of the icon only.
        item?.icon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
            textColor,
            BlendModeCompat.SRC_ATOP
        )
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Phones are locked to portrait, so there is no span count to recompute.
        if (isPhone) return

        viewAdapter.resetImageHeights()

        // Do not try to switch to GridView if currently in ListView
        if (recyclerView.layoutManager is LinearLayoutManager) return

        recyclerView.layoutAnimation = recyclerViewAnimation
        // A new manager is needed because the span count depends on orientation, for example 2 in
        // portrait and 3 in landscape.
        recyclerView.layoutManager = getStaggeredLayoutManagerForOrientation(newConfig.orientation)
    }

    private fun updateViewerDestinationImageView() {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(transitionDestinationPosition)

        // The view holder is null while the cell is off screen or not yet bound. Returning without
        // updating recyclerViewScrollPosition leaves the update pending for onScrolled to retry.
        if (viewHolder !is ImageGalleryAdapter.ImageViewHolder) return

        recyclerViewScrollPosition = transitionDestinationPosition

        viewer.updateTransitionImage(viewHolder.imageView)
    }

    private fun launchViewer(
        galleryItems: Array<GalleryItem>,
        initialPosition: Int,
        startView: View? = null
    ) {
        if (viewerIsOpen) return

        recyclerViewScrollPosition = initialPosition
        transitionDestinationPosition = initialPosition

        // The current orientation is saved so the dismiss listener can restore it. SENSOR lets the
        // viewer rotate freely while it is shown.
        val currentOrientation = requestedOrientation
        requestedOrientation = SCREEN_ORIENTATION_SENSOR

        val imageLoader =
            ImageLoader<GalleryItem> { view, item -> this.loadImage(view, item) }
        val viewHolderLoader =
            ViewHolderLoader { view -> GalleryViewHolder.buildViewHolder(view) }

        val stfalconImageViewerBuilder =
            StfalconImageViewer.Builder<GalleryItem>(this, galleryItems, imageLoader, viewHolderLoader)
                .withStartPosition(initialPosition)
                .withImageChangeListener(::onImageChange)
                .withDismissListener {
                    viewerIsOpen = false
                    requestedOrientation = currentOrientation
                }
                .withImagesMargin(R.dimen.image_card_padding)

        if (startView != null) {
            // The transition starts from the ImageView inside the tapped cell, not from the whole
            // cell view.
            stfalconImageViewerBuilder.withTransitionFrom(startView.findViewById(R.id.imageView_id))
        }

        viewer = stfalconImageViewerBuilder.show()

        viewerIsOpen = true
    }

    private fun getStaggeredLayoutManagerForOrientation(orientation: Int): StaggeredGridLayoutManager {
        // Any orientation other than portrait, including an undefined one, gives 3 columns.
        val spanCount = if (orientation == Configuration.ORIENTATION_PORTRAIT) 2 else 3
        return StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL)
    }

    private fun getLinearLayoutManager() =
        LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)


    private fun loadImage(view: ImageView, image: GalleryItem) {
        val url = image.photoUrl
        // Uses Coil's shared singleton loader. enqueue returns at once and sets the view's image
        // when loading finishes, with a crossfade.
        val loader = Coil.imageLoader(view.context)
        val request = ImageRequest.Builder(view.context)
            .data(url)
            .target(view)
            .apply {
                crossfade(true)
            }.build()
        loader.enqueue(request)
    }

    /**
     * Order matters: the destination is stored first, then handed over if its cell is already
     * bound, then the scroll runs, and that scroll fires onScrolled to retry when the cell was off
     * screen.
     */
    internal fun onImageChange(newPosition: Int) {
        transitionDestinationPosition = newPosition

        updateViewerDestinationImageView()

        recyclerView.scrollToPosition(newPosition)
    }
}
