/*
 * Loads the data behind the home screen at startup, then either hands it to a listener or opens
 * MainActivity. fetchHomeData sends five or six web requests at once and counts each one in
 * pendingRequests. Every callback parses its JSON reply into one of the list fields and calls
 * onRequestFinished, which delivers the lists once the completed count matches. A georestricted
 * reply shows one shared dialog that finishes the activity. checkUserSession wipes the stored
 * session when no unlocked user is found.
 */
package app.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicGenre;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.MainActivity;
import com.wellelia.wakanimapp.test.WelleliaAndroidApplication;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WebClientCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.browse.Flags;
import cache.CacheKeys;
import app.database.WelleliaDatabaseHelper;
import app.dialogs.Analytics;
import app.dialogs.DialogHelper;
import app.listeners.HomeDataListener;
import storage.LocalStore;

/**
 * Controller class that manages all the asynchronous loading of data required to launch MainActivity at startup.
 */
public class HomeDataLoader {

	/**
	 * Shows the dialogs, starts MainActivity and is then finished; every public method returns
	 * early when it is null.
	 */
	private Activity activity;

	/**
	 * Application context, used for the database helper, LocalStore and the MainActivity intent.
	 */
	private Context context;

	/**
	 * Null when built by the one-argument constructor; it is dismissed when MainActivity starts or
	 * the session check fails.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Every list field is replaced with an empty list at the start of a fetch and swapped for the
	 * parsed reply on success, so a failed or unparsable request leaves it empty rather than null.
	 */
	private ArrayList<CatalogueEpisodeItemExtendedInformation> latestEpisodes;

	private ArrayList<CatalogueShow> latestShows;

	private ArrayList<CatalogueEpisodeItemExtendedInformation> latestFreeEpisodes;

	private ArrayList<SmallEpisodeViewModel> viewedEpisodes;

	private ArrayList<CatalogueShow> popularShows;

	/**
	 * Whole catalogue sorted by name; it reaches MainActivity through ShowCache but is not passed
	 * to the listener.
	 */
	private ArrayList<CatalogueShow> catalogShows;

	private ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodes;

	/**
	 * Distinct catalogue genres, each counting the shows that carry it, sorted by name.
	 */
	private ArrayList<PublicGenre> genres;

	/**
	 * Requests of this loader's current fetch; onRequestFinished fires when completed catches up
	 * with pending.
	 */
	private int pendingRequests;

	/**
	 * Reset to 0 together with pendingRequests once they match, and at the start of every fetch,
	 * so a fetch left uncounted by a georestricted reply does not hold back the next one.
	 */
	private int completedRequests;

	/**
	 * Keeps the georestriction dialog to one showing, however many requests report georestriction;
	 * cleared by the dialog's button handler.
	 */
	private boolean georestrictionDialogShown = false;

	/**
	 * Built once in the constructor and reused for every georestricted reply.
	 */
	private AlertDialog.Builder georestrictionDialog = null;

	public HomeDataLoader(Activity activity){
		this.activity = activity;
		// The cast throws unless the application context is WelleliaAndroidApplication.
		this.context = (WelleliaAndroidApplication)activity.getApplicationContext();
		this.progressDialog = null;
		this.createGeorestrictionDialog();
	}

	public HomeDataLoader(Activity activity, ProgressDialog progressDialog){
		this.activity = activity;
		this.context = (WelleliaAndroidApplication)activity.getApplicationContext();
		this.progressDialog = progressDialog;
		this.createGeorestrictionDialog();
	}

	/**
	 * Callback invoked for every data list requested to the API. Starts the main activity when all the lists finish loading.
	 */
	private void onRequestFinished(HomeDataListener listener){
		completedRequests++;

		// With six requests the sixth callback raises completedRequests to 6 and matches; both
		// counters return to zero before the lists are delivered.
		if(completedRequests == pendingRequests){
			completedRequests = 0;
			pendingRequests = 0;
			if (listener != null) {
				// The listener receives six lists, not catalogShows or genres; without a listener
				// the loader opens MainActivity itself.
				listener.onHomeDataLoaded(viewedEpisodes, latestEpisodes, latestFreeEpisodes, latestShows, popularShows, continueWatchingEpisodes);
			} else {
				this.openHome();
			}
		}
	}

	private void createGeorestrictionDialog() {
		// The button closes the dialog and finishes the activity, so loading cannot go on past a
		// georestriction.
		this.georestrictionDialog = DialogHelper.createGeoRestrictedDialog(this.activity, (dialog, which) -> {
				dialog.dismiss();
				georestrictionDialogShown = false;
				activity.finish();
		});
	}

	/**
	 * Loads all the data of the application.
	 */
	public void loadHome(WelleliaWebClient webClient){
		// A null listener makes onRequestFinished call openHome once every request has finished.
		this.fetchHomeData(webClient, null);
	}

	public void fetchHomeData(WelleliaWebClient webClient, HomeDataListener listener) {
		// Without an activity or context no request is sent, so no callback and no completion ever
		// follow.
		if(this.activity == null || this.context == null)return;

		WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(this.context);
		User user = db.getUserById(webClient.getUserId());

		// A locked local user gets the logout dialog instead of any request; a user missing from
		// the database still loads, but without the free-episode request.
		if(user != null && user.isLocked()){
			webClient.showLogoutDialog(this.activity);
		}
		else{
			this.latestEpisodes = new ArrayList<>();
			this.latestShows = new ArrayList<>();
			this.latestFreeEpisodes = new ArrayList<>();
			this.viewedEpisodes = new ArrayList<>();
			this.popularShows = new ArrayList<>();
			this.catalogShows = new ArrayList<>();
			this.continueWatchingEpisodes = new ArrayList<>();
			this.genres = new ArrayList<>();
			pendingRequests = 0;
			completedRequests = 0;

			// Each increment comes just before its request, giving a total of 5 without the
			// free-episode request and 6 with it.
			pendingRequests++;
			webClient.getContinueWatching(new WebClientCallback() {
				@Override
				public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
					// Error codes other than georestriction fall through to onRequestFinished, so
					// the request still counts and its list stays empty.
					if(code != WelleliaWebClient.ResponseStatus.OK){
						if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
							if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
								georestrictionDialogShown = true;
								georestrictionDialog.show();
							}
							// Returning skips onRequestFinished, so neither the listener nor
							// openHome runs for this fetch; the dialog's button then finishes the
							// activity.
							return;
						}
					}
					else{
						try	{
							CatalogueEpisodeItemExtendedInformation[] viewedEpisodesList = webClient.gson.fromJson(message.toString(), CatalogueEpisodeItemExtendedInformation[].class);
							continueWatchingEpisodes = new ArrayList<>(Arrays.asList(viewedEpisodesList));
						}
						catch (Exception e){
							// A parse failure is reported unless crash reporting is disabled, and
							// the request still counts with its list left empty.
							if (!Flags.DISABLE_CRASH_REPORTING)
								FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					onRequestFinished(listener);
				}
			});

			pendingRequests++;
			webClient.getLatestEpisodes(new WebClientCallback(){
				@Override
				public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
					if(code != WelleliaWebClient.ResponseStatus.OK){
						if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
							if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
								georestrictionDialogShown = true;
								georestrictionDialog.show();
							}
							return;
						}
					}
					else{
						// The raw reply is cached before parsing, so it is stored even when
						// parsing then fails.
						new LocalStore(context).save(message.toString(), CacheKeys.LATEST_EPISODES);
						try	{
							CatalogueEpisodeItemExtendedInformation[] episodes = webClient.gson.fromJson(message, CatalogueEpisodeItemExtendedInformation[].class);
							latestEpisodes = new ArrayList<>(Arrays.asList(episodes));
						}
						catch (Exception e) {
							if (!Flags.DISABLE_CRASH_REPORTING)
								FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					onRequestFinished(listener);
				}
			});
			// Free episodes are fetched only for a known user whose SVOD account is not valid;
			// otherwise latestFreeEpisodes stays empty.
			if(user !=null && !user.isAccountValidSVOD()){
				pendingRequests++;
				webClient.getLatestFreeEpisodes(new WebClientCallback() {
					@Override
					public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
						if(code != WelleliaWebClient.ResponseStatus.OK){
							if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
								if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
									georestrictionDialogShown = true;
									georestrictionDialog.show();
								}
								return;
							}
						}
						else{
							try	{
								CatalogueEpisodeItemExtendedInformation[] freeEpisodes = webClient.gson.fromJson(message.toString(), CatalogueEpisodeItemExtendedInformation[].class);
								latestFreeEpisodes = new ArrayList<>(Arrays.asList(freeEpisodes));
							}
							catch (Exception e){
								if (!Flags.DISABLE_CRASH_REPORTING)
									FirebaseCrashlytics.getInstance().recordException(e);
							}
						}
						onRequestFinished(listener);
					}
				});
			}

			pendingRequests++;
			webClient.getLatestShows(new WebClientCallback() {
				@Override
				public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
					if(code != WelleliaWebClient.ResponseStatus.OK){
						if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
							if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
								georestrictionDialogShown = true;
								georestrictionDialog.show();
							}
							return;
						}
					}
					else{
						try	{
							CatalogueShow[] shows = webClient.gson.fromJson(message.toString(), CatalogueShow[].class);
							latestShows = new ArrayList<>(Arrays.asList(shows));
						}
						catch (Exception e) {
							if (!Flags.DISABLE_CRASH_REPORTING)
								FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					onRequestFinished(listener);
				}
			});

			pendingRequests++;
			webClient.getMostPopularShows(new WebClientCallback() {
				@Override
				public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
					if(code != WelleliaWebClient.ResponseStatus.OK){
						if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
							if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
								georestrictionDialogShown = true;
								georestrictionDialog.show();
							}
							return;
						}
					}
					else{
						try	{
							CatalogueShow[] shows = webClient.gson.fromJson(message.toString(), CatalogueShow[].class);
							popularShows = new ArrayList<>(Arrays.asList(shows));
						}
						catch (Exception e) {
							if (!Flags.DISABLE_CRASH_REPORTING)
								FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					onRequestFinished(listener);
				}
			});

			pendingRequests++;
			webClient.getCatalogue(new WebClientCallback() {
				@Override
				public void onResult(WelleliaWebClient.ResponseStatus code, String reason, String message) {
					if(code != WelleliaWebClient.ResponseStatus.OK){
						if(code == WelleliaWebClient.ResponseStatus.NETWORK_IS_GEORESTRICTED){
							if (activity != null && !activity.isFinishing() && !georestrictionDialogShown) {
								georestrictionDialogShown = true;
								georestrictionDialog.show();
							}
							return;
						}
					}
					else{
						try	{
							CatalogueShow[] shows = webClient.gson.fromJson(message.toString(), CatalogueShow[].class);
							catalogShows = new ArrayList<>(Arrays.asList(shows));
							// Comparing lower-cased names puts 'alpha' before 'Beta', where plain
							// compareTo would put 'Beta' first because uppercase letters sort
							// lower.
							Collections.sort(catalogShows, new Comparator<CatalogueShow>() {
								@Override
								public int compare(CatalogueShow lhs, CatalogueShow rhs) {
									return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
								}
							});

							// catalogShows is already set, so an exception in the genre pass keeps
							// the sorted catalogue but may leave genres partly counted.
							genres = new ArrayList<PublicGenre>();
							ArrayList<String> genreNames = new ArrayList<String>();

							for(CatalogueShow show : catalogShows){
								for(PublicGenre genre : show.getGenres()){
									// Names are matched case-insensitively: shows tagged [Action]
									// and [action, Drama] give Action with 2 and Drama with 1.
									if(!genreNames.contains(genre.getName().toLowerCase())){
										genreNames.add(genre.getName().toLowerCase());
										// The genre object from the first show carrying that name
										// is itself stored and mutated, starting at quantity 1.
										genre.setQuantity(1);
										genres.add(genre);
									}
									else{
										// Search the genre and increase its quantity
										for(PublicGenre genreReference : genres){
											// Later matches increment the stored object; the first
											// one found with the same name ends the search.
											if(genreReference.getName().equalsIgnoreCase(genre.getName())){
												genreReference.setQuantity(genreReference.getQuantity() + 1);
												break;
											}
										}
									}
								}
							}

							// Sorted by lower-cased name, like the catalogue.
							Collections.sort(genres, new Comparator<PublicGenre>() {
								@Override
								public int compare(PublicGenre lhs, PublicGenre rhs) {
									return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
								}
							});
						}
						catch (Exception e) {
							if (!Flags.DISABLE_CRASH_REPORTING)
								FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					onRequestFinished(listener);
				}
			});
		}
	}

	/**
	 * Opens up the MainActivity after the data required by the application has been loaded.
	 */
	public void openHome() {
		// Starts MainActivity on top of the current task, without the clearing flags.
		startMainActivity(false);
	}

	public void startMainActivity(boolean cleanTask) {
		if (activity != null && context != null) {
			Intent activityIntent = new Intent(context, MainActivity.class);
			if (cleanTask) {
				// Together these flags start MainActivity in a fresh task, clearing the activities
				// already on the back stack.
				activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}

			activityIntent.putExtra("HomeLoaded",true);

			// The lists travel through static caches on WelleliaWebClient under these keys; the
			// intent carries only the HomeLoaded flag.
			WelleliaWebClient.ViewedEpisodeCache.put("lastestViewedEpisodeList",viewedEpisodes);
			WelleliaWebClient.EpisodeCache.put("lastestEpisodeList",this.latestEpisodes);
			WelleliaWebClient.EpisodeCache.put("lastestFreeEpisodeList",this.latestFreeEpisodes);
			WelleliaWebClient.ShowCache.put("lastestShowList",latestShows);
			WelleliaWebClient.ShowCache.put("mostPopularShowList",popularShows);
			WelleliaWebClient.EpisodeCache.put("continueWatchingEpisodeList",continueWatchingEpisodes);
			WelleliaWebClient.ShowCache.put("catalogList",catalogShows);

			if(progressDialog != null &&  progressDialog.isShowing()){
				progressDialog.dismiss();
			}

			// The loader's activity is finished right after MainActivity starts, and the fade
			// transition replaces the default animation.
			activity.startActivity(activityIntent);
			activity.finish();
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	/**
	 * Check if the session is valid
	 * @return true if user is allowed to access home
	 */
	public boolean checkUserSession(final WelleliaWebClient webClient) {
		// Returns false without touching the stored session.
		if(this.activity == null || this.context == null) {
			return false;
		}

		WelleliaDatabaseHelper db = WelleliaDatabaseHelper.getInstance(this.context);
		User user = db.getUserById(webClient.getUserId());
		// The analytics user id is set for any user found, locked or not.
		if (user != null) {
			Analytics.setUserId(user.getUserId());
			if (!user.isLocked()) {
				return true;
			}
		}

		// Remove session
		SharedPreferences.Editor editor = this.activity.getSharedPreferences(WelleliaWebClient.userTokenPrefsName, Context.MODE_PRIVATE).edit();
		// Reached for a missing or locked user; commit writes the cleared token preferences
		// synchronously before the method goes on.
		editor.clear();
		editor.commit();
		// The database row is removed only when a user was actually found.
		if (user != null) {
			db.removeUser();
		}

		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
		return false;
	}
}
