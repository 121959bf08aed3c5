/*
 * Supplies the Leanback view for an alert banner. Each created view is the inflated banner layout,
 * and binding fills its title with the remote-config banner message chosen for a locale. The
 * config is read once, when the presenter is constructed. The locale is captured in
 * onCreateViewHolder, so a holder must be created before any bind uses it.
 */
package app.subscription;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.wellelia.androidtv.R;
import com.wellelia.wakanimapp.common.remoteconfig.AppRemoteConfig;
import com.wellelia.wakanimapp.common.remoteconfig.data.BannerAlertConfig;

import java.util.Locale;

public class BannerPresenter extends Presenter {

    private Locale locale;

    private final BannerAlertConfig bannerConfig;

    public static class BannerViewHolder extends ViewHolder {
        public BannerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.alertBannerTitle);
            ImageButton imageButton = view.findViewById(R.id.alertBannerCloseBtn);
        }

        private final TextView title;

        public TextView getTitle() {
            return title;
        }
    }

    public BannerPresenter() {
        bannerConfig = AppRemoteConfig.getInstance().getBannerAlertConfig();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        View bannerLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_banner_layout, null);
        // Overwritten each time a holder is created; bind uses whichever locale was captured last.
        locale = parent.getResources().getConfiguration().locale;

        return new BannerPresenter.BannerViewHolder(bannerLayout);
    }

    /**
     * The bound item is not read, so every banner shows the same message.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        ((BannerPresenter.BannerViewHolder) viewHolder).getTitle().setText(bannerConfig.getBannerMessage().getMessageWithLocale(locale));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
