/*
 * A full-screen detail view for one show, identified by the "idShowItem" extra, with its
 * description expanded and its read-more button turned into a close button. onCreate postpones the
 * enter transition and builds the layout. Each onResume rereads the id and calls fetchShowDetails,
 * whose DetailLoadCallback binds the show and whose completion starts the postponed transition. An
 * id of 0 sends no request and completes at once. When the shared-element enter transition ends,
 * focus moves to the close button.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Transition;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import callbacks.CompletionCallback;
import com.squareup.picasso.Target;
import com.wellelia.androidtv.R;

public class DetailsInfosFullActivity extends WelleliaActivity {

    /**
     * 0, which getInt returns when the key is absent, means no show; fetchShowDetails then sends
     * no request.
     */
    private int showItemId;
    /** The poster's Picasso target, which Picasso itself holds only weakly. */
    Target posterTarget;

    private void closeAfterTransition() {
        finishAfterTransition();
    }

    /**
     * The intent carries no extras, so the caller has to add "idShowItem": onCreate and onResume
     * call methods on getExtras(), which is null for an intent without extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, DetailsInfosFullActivity.class);
    }

    public void fetchShowDetails(CompletionCallback completion) {
        // Completing at once for id 0 keeps the postponed transition from waiting on a request
        // that is never made.
        if (this.showItemId != 0) {
            this.webClient.getShow(this.showItemId, new DetailLoadCallback(this, completion));
        } else {
            completion.onComplete();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shared elements are drawn inside the activity's own view hierarchy instead of the window
        // overlay.
        getWindow().setSharedElementsUseOverlay(false);
        // The enter transition waits until DetailLoadCallback has bound the show, or the load has
        // ended otherwise, and startPostponedEnterTransition is called.
        postponeEnterTransition();
        Bundle extras = getIntent().getExtras();
        extras.getInt("idShowItem");

        // requestFeature must run before setContentView; Android throws if a feature is requested
        // after the content is set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        setContentView(R.layout.activity_details_infos_full);

        DetailViewContent detailViewContent = findViewById(R.id.detail_view_content);
        detailViewContent.setDescExpanded(true);

        Button closeDialog = findViewById(R.id.btn_read_more);

        // The read-more button is reused as the close button; its click finishes the activity
        // after the return transition.
        closeDialog.setText(R.string.dialog_close);

        closeDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DetailsInfosFullActivity.this.closeAfterTransition();
            }
        });

        // Added in onCreate, before onResume starts the fetch, so the listener is registered
        // before the postponed transition can run.
        getWindow().getSharedElementEnterTransition().addListener(new DetailsInfosFullActivity.FocusOnTransitionListener(closeDialog));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Bundle extras = getIntent().getExtras();
        // Reread on each resume, so coming back to the screen fetches the show again.
        this.showItemId = extras.getInt("idShowItem");


        // Every load ends here, also one with no show or a failed one, so the screen is shown.
        this.fetchShowDetails(new CompletionCallback() {
            @Override
            public void onComplete() {
                startPostponedEnterTransition();
            }
        });
    }

    /**
     * Only onTransitionEnd acts; the other callbacks are required by the interface and do nothing.
     */
    final class FocusOnTransitionListener implements Transition.TransitionListener {
        public final Button button;

        public final void onTransitionCancel(Transition transition) {
        }

        public final void onTransitionPause(Transition transition) {
        }

        public final void onTransitionResume(Transition transition) {
        }

        public final void onTransitionStart(Transition transition) {
        }

        public final void onTransitionEnd(Transition transition) {
            this.button.requestFocus();
        }

        FocusOnTransitionListener(Button button) {
            this.button = button;
        }
    }
}
