/*
 * Checks three custom views on a plain Activity themed with AppTheme: how AspectRatioImageView
 * measures under its ratio settings, how TintableImageView's colour filter follows its state, and
 * the classes of the main layout's root and recycler. Views are inflated from the app's layouts or
 * built from Robolectric attribute sets, then measured or changed directly, with no screen logic
 * involved.
 */
package com.mivorio.dev710560.app779773;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private static Activity screen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is applied before any inflation, so views inflated with this activity's
        // context resolve its attributes.
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    private static GradientDrawable box(int width, int height) {
        // A GradientDrawable reports its set size as its intrinsic width and height, which is all
        // the measuring views read from it.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(width, height);
        return drawable;
    }

    @Test
    public void aspectRatioImageViewTakesItsSizeFromTheDrawable() {
        Activity activity = screen();
        View row = activity.getLayoutInflater().inflate(R.layout.audio_list_row, null);
        // The row's icon has aspectRatio="height": the width follows from the given height.
        AspectRatioImageView icon = (AspectRatioImageView) row.findViewById(R.id.row_icon);
        icon.setImageDrawable(box(20, 10));
        icon.setPadding(3, 0, 3, 0);
        // The height is exactly 40, so the width follows the 20x10 drawable's 2:1 ratio: 40 × 2 =
        // 80, plus 3 + 3 padding, gives 86.
        icon.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(86, icon.getMeasuredWidth());
        assertEquals(40, icon.getMeasuredHeight());

        // Both ratios: the drawable fits inside both limits, capped by a fraction of the ancestor.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.row_title);
        // The ancestor is 600 wide, so a widthRatio of 0.5 caps the width at 300; the 2:1 drawable
        // then gives 300 × 150, inside both 1000 limits.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 1000));
        AspectRatioImageView fit = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatio, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/row_title")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        ancestor.addView(fit);
        fit.setImageDrawable(box(200, 100));
        fit.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());

        // With no ancestor of that id, the search ends at the window and the spec limits hold.
        AspectRatioImageView lone = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatio, "width|height")
                .addAttribute(R.attr.ratioParent, "@id/row_title")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        activity.setContentView(lone);
        lone.setImageDrawable(box(200, 100));
        // With no cap, the 100 AT_MOST width is the limit the 200-wide drawable is held to; only
        // the width is checked.
        lone.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(100, lone.getMeasuredWidth());

        // A drawable without a size leaves the standard measure in charge.
        fit.setImageDrawable(new GradientDrawable());
        fit.measure(MeasureSpec.makeMeasureSpec(77, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(33, MeasureSpec.EXACTLY));
        assertEquals(77, fit.getMeasuredWidth());
    }

    @Test
    public void tintableImageViewFollowsItsColourStateList() {
        View row = screen().getLayoutInflater().inflate(R.layout.audio_list_row, null);
        TintableImageView mark = (TintableImageView) row.findViewById(R.id.row_state);
        // PorterDuffColorFilter compares by colour and mode, so a new filter stands in for the
        // expected one; the grey is the normal state and the orange the activated one.
        assertEquals(new PorterDuffColorFilter(0xFF757575, PorterDuff.Mode.SRC_IN), mark.getColorFilter());
        mark.setActivated(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF6F00, PorterDuff.Mode.SRC_IN), mark.getColorFilter());
        mark.setTint(null, PorterDuff.Mode.SRC_IN);
        // A null tint removes the colour filter instead of keeping the last one.
        assertNull(mark.getColorFilter());
    }

    @Test
    public void screenLayoutHoldsTheTextureProbeAndTheRecyclerLetsGoOfItsAdapterWhenDetached() {
        Activity activity = screen();
        ViewGroup main = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.audio_main, null);
        assertTrue(main instanceof MaxTextureSizeLinearLayout);
        // Setting the content view attaches the recycler to the window; without this, removing it
        // would never detach it.
        activity.setContentView(main);
        DetachingRecyclerView recycler = (DetachingRecyclerView) main.findViewById(R.id.recycler);
        // A one-item adapter is enough to show that the recycler drops its adapter, not that it is
        // empty.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        main.removeView(recycler);
        // Removing the view detaches it from the window, and the recycler must then report no
        // adapter.
        assertNull(recycler.getAdapter());
    }
}
