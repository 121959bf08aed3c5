/*
 * Collects the dialog's settings through chainable setters and reads them only in build. build
 * creates a TrackSelectionView for the renderer, starts it with the stored flags and override, and
 * wraps it in an alert dialog. The view is read back only when OK is pressed, and its state then
 * goes to the callback. Setters called after build do not change a dialog already built.
 */
package app.tracks;

import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.TrackSelectionView;

import java.util.Collections;
import java.util.List;

/**
 * Builds the dialog that lists the tracks of one renderer (audio, video quality or subtitles).
 * The choice reaches the callback only when the user confirms it; cancelling changes nothing.
 */
public class TrackDialogBuilder {

    /**
     * Receives whether the renderer was turned off and the overrides picked, empty for automatic
     * selection.
     */
    public interface DialogCallback {
        void onTracksSelected(boolean isDisabled, List<DefaultTrackSelector.SelectionOverride> overrides);
    }

    private final Context context;
    private final CharSequence title;
    private final MappingTrackSelector.MappedTrackInfo mappedTrackInfo;
    private final int rendererIndex;
    private final DialogCallback callback;
    /**
     * Both flags start false, so the renderer shows as on and adaptive selections are off until
     * the setters change them.
     */
    private boolean isDisabled;
    private boolean allowAdaptiveSelections;
    private List<DefaultTrackSelector.SelectionOverride> overrides = Collections.emptyList();

    public TrackDialogBuilder(Context context, CharSequence title, MappingTrackSelector.MappedTrackInfo mappedTrackInfo,
            int rendererIndex, DialogCallback callback) {
        this.context = context;
        this.title = title;
        this.mappedTrackInfo = mappedTrackInfo;
        this.rendererIndex = rendererIndex;
        this.callback = callback;
    }

    public TrackDialogBuilder setIsDisabled(boolean isDisabled) {
        this.isDisabled = isDisabled;
        return this;
    }

    public TrackDialogBuilder setAllowAdaptiveSelections(boolean allowAdaptiveSelections) {
        this.allowAdaptiveSelections = allowAdaptiveSelections;
        return this;
    }

    /**
     * The track shown as selected when the dialog opens; null selects none.
     */
    public TrackDialogBuilder setOverride(@Nullable DefaultTrackSelector.SelectionOverride override) {
        // A second call replaces the first override rather than adding to it.
        overrides = override == null ? Collections.emptyList() : Collections.singletonList(override);
        return this;
    }

    public AlertDialog build() {
        TrackSelectionView selectionView = new TrackSelectionView(context);
        selectionView.setAllowAdaptiveSelections(allowAdaptiveSelections);
        // Nothing is read back from the view here; the OK handler reads its disabled flag and its
        // overrides at the moment it is pressed.
        selectionView.init(mappedTrackInfo, rendererIndex, isDisabled, overrides, null, null);
        // Cancel has no listener, so it only closes the dialog and the callback is never called.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(selectionView)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> callback.onTracksSelected(selectionView.getIsDisabled(), selectionView.getOverrides()))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
