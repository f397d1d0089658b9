/*
 * Shows the detail screen of one route. After the view is created, a background thread resolves
 * the route from the fragment arguments: a serialized route, a release page, or a link. It then
 * fills the gallery, map, infographics, text, child points and altitude profile on the UI thread,
 * and can also load promotions. The fields content and relPage are written by that thread and read
 * by the click listeners, the map callback and the options menu, so most of them assume loading
 * has finished. Lifecycle methods restart the map helper and the loader, and subclasses supply the
 * profile view, extra map data and layout resource ids.
 */
package it.drabevan.semcaskel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import at.blogc.android.views.ExpandableTextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.ABSHelper;
import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.android.midalib.mapbox.MapData;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.android.midalib.recycler.UniversalViewHolder;
import it.drabevan.android.semcalib.SEMCAInterface;
import it.drabevan.android.semcalib.SEMCAURI;
import it.drabevan.android.semcalib.SEMCAUser;
import it.drabevan.android.semcalib.SEMCAUtils;
import it.drabevan.android.semcalib.components.SEMCASlideMiniGallery;
import it.drabevan.android.semcalib.model.contents.ContentInfographic;
import it.drabevan.android.semcalib.model.contents.PointLite;
import it.drabevan.android.semcalib.model.contents.Route;
import it.drabevan.android.semcalib.model.contents.RouteLite;
import it.drabevan.android.semcalib.model.extras.ContentIssue;
import it.drabevan.android.semcalib.model.promos.Promotion;
import it.drabevan.android.semcalib.model.releases.ReleasePage;
import it.drabevan.semcaskel.LandscapeActivity;
import it.drabevan.semcaskel.MainActivity;
import it.drabevan.semcaskel.R;
import it.drabevan.semcaskel.components.profile.AltimSmallView;
import it.drabevan.semcaskel.components.profile.ProfileViewSmall;
import it.drabevan.semcaskel.components.views.MyViewHelper;
import it.drabevan.semcaskel.data.App;
import it.drabevan.semcaskel.data.AppConfig;
import it.drabevan.semcaskel.data.AppTheme;
import it.drabevan.semcaskel.data.FavoritesStorage;
import it.drabevan.semcaskel.data.FragmentCreator;
import it.drabevan.semcaskel.data.GAnalytics;
import it.drabevan.semcaskel.data.LocalStorage;
import it.drabevan.semcaskel.data.MapDataHelper;
import it.drabevan.semcaskel.data.MyMapViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * Subclasses must implement getProfileViewSmall and may override the protected resource ids and
 * init hooks. Any id override has to be in place before onCreateView inflates LAYOUT_R.
 */
abstract public class RouteDetailFragmentSkel extends Fragment {
  /**
   * Stays null until the load thread sets it. Once set, it is not fetched again, so a load started
   * after onPause/onResume only redraws the view.
   */
  protected Route content;
  /**
   * Null when the route came from a "route" argument or from a link that is not a release link. In
   * that case there are no child points, no POI list and no release-based download or favorites.
   */
  protected ReleasePage relPage;
  /**
   * Replaced on each onStart and destroyed in onDestroyView.
   */
  protected MapViewHelper mapView;
  /**
   * Holds the current load thread. The thread compares itself with this field before touching the
   * UI, so clearing or replacing it discards that thread's result.
   */
  private Thread asLd;
  private Thread asPromos;
  /**
   * Shared height of the gallery and the map, set in onCreate from the display width divided by
   * AppConfig.IMG_RATIO. For example, 1080 px divided by 2 gives 540.
   */
  protected int boxH;

  protected int LAYOUT_R = R.layout.route_detail;
  protected int LAYOUT_INFOGRAPHIC_ITEM_R = R.layout.infographic_item;
  protected int RESTRICTED_MSG_R = R.string.login_needed_prompt;
  protected int RESTRICTED_BT_R = android.R.string.ok;

  /**
   * Every fetch, image load, navigation call and error message in this class reads this flag.
   * requireArguments throws if the fragment was created without arguments.
   */
  protected boolean getCached() {
    return requireArguments().getBoolean("cached");
  }

  protected AltimSmallView profileV = null;

  protected HTMLTextViewHelpers.TextViewLinkClickListener textviewListener = new HTMLTextViewHelpers.TextViewLinkClickListener() {
    @Override
    public void onClick(String link) {
      // The release id is passed only when the route was opened as a release page; otherwise null
      // is passed.
      App.navigation.linkListener(getFragmentManager(), link, relPage != null ? relPage.getIdRelease() : null, getCached());
    }
  };

  /**
   * The tag is the child ReleasePage that initPOIRow stores on each row.
   */
  protected View.OnClickListener childrenListener = v -> App.navigation.clickListener(getParentFragmentManager(), v.getTag(), getCached());

  private final View.OnClickListener promoItemListener = view -> {
    // The tag is the Promotion that PromoAdapter.onBindViewHolder stores on the row.
    Promotion promotion = (Promotion) view.getTag();
    FragmentHelpers.changeFragmentWithBack(
            getActivity().getSupportFragmentManager(),
            FragmentCreator.forgePromotionDetailFragment(promotion)
    );
  };

  protected SlideMiniGallery.GalleryListener gallListener = new SlideMiniGallery.GalleryListener() {
    @Override
    public void onImageChanged(Object image) {
    }

    @Override
    public void onImageClick(Object image) {
      // The string "video" is the tag initGallery puts on the video thumbnail view, so clicking it
      // plays the route video instead of opening the images.
      if ("video".equals(image)) {
        requireActivity().startActivity(LandscapeActivity.forgeVideoBundle(
                getActivity(),
                content.getVideo()
        ));
      } else {
        // Builds two parallel arrays, image URLs and captions, for the full-screen gallery. The
        // route's own images get their captions array when the feature is on and captions exist;
        // otherwise each image gets the route title.
        String[] galu = content.getImages();
        String[] caps = new String[0];

        if (AppConfig.FEAT_IMAGE_CAPTIONS && content.getImagesCaptions() != null) {
          caps = (String[]) ArrayUtils.addAll(caps, content.getImagesCaptions());
        } else {
          for (int i = 0; i < galu.length; i++)
            caps = (String[]) ArrayUtils.add(caps, content.getTitle());
        }

        // Child point images are appended after the route images in child order, each with its
        // caption or else its title. For example, 3 route images and 2 children with images give 5
        // URLs and 5 captions when captions come from titles.
        if (relPage != null) {
          for (ReleasePage point : relPage.getChildren()) {
            if (point.getContent() instanceof PointLite) {
              if (((PointLite) point.getContent()).getImage() != null) {
                galu = (String[]) ArrayUtils.add(galu, ((PointLite) point.getContent()).getImage());

                if (AppConfig.FEAT_IMAGE_CAPTIONS &&
                        ((PointLite) point.getContent()).getImageCaption() != null) {
                  caps = (String[]) ArrayUtils.add(caps, ((PointLite) point.getContent()).getImageCaption());
                } else {
                  caps = (String[]) ArrayUtils.add(caps, ((PointLite) point.getContent()).getTitle());
                }
              }
            }
          }
        }

        requireActivity().startActivity(LandscapeActivity.forgeGalleryBundle(
                getActivity(),
                galu,
                caps,
                getCached()
        ));
      }
    }
  };

  protected View.OnClickListener profileListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (getActivity() == null)
        return;

      // Without a release page, an empty child list is passed so the profile screen still gets a
      // non-null list.
      getActivity().startActivity(
              LandscapeActivity.forgeProfileBundle(
                      getActivity(),
                      content,
                      (relPage != null) ? relPage.getChildren() : new ArrayList<>(),
                      getCached(), AppConfig.FEAT_SINGLEPAGE_PROFILE
              )
      );
    }
  };

  /**
   * Lets the map helper build its data from this route, and shows or hides the progress overlay
   * only while the fragment still has a view.
   */
  protected MapViewHelper.OnMapCallback mapCallback = new MapViewHelper.OnMapCallback() {
    @Override
    public void toggleProgress(boolean visible) {
      if (getView() != null)
        MyMapViewHelper.toggleMapProgress(getView().findViewById(R.id.mapBlock), visible);
    }

    @Override
    public MapData loadMapData(MapViewHelper mapViewHelper) {
      // Adds the route's track first, then a marker for each child point that has coordinates.
      // When FEAT_SHOW_ROUTE_CHILDREN_IN_ROUTE_MAP is on, child routes also get a marker and their
      // own tracks, flagged differently from the main track. The subclass hook runs last.
      MapData skelData = new MapData();
      Context context = mapViewHelper.getContext();

      // getTrackPoints returns null for a route without a track; that case adds no path.
      List<List<MyLatLng>> paths = content.getTrackPoints(context, getCached());
      if (paths != null) MapDataHelper.addPaths(context, skelData, paths, false, false);

      if (relPage != null) {
        for (ReleasePage point : relPage.getChildren()) {
          if (point.getContent() instanceof PointLite) {
            PointLite chi = ((PointLite) point.getContent());
            if (chi.getGeo() != null)
              MapDataHelper.addChildMarker(context, skelData, point, chi, false, getCached());
          } else if (AppConfig.FEAT_SHOW_ROUTE_CHILDREN_IN_ROUTE_MAP && point.getContent() instanceof RouteLite) {
            RouteLite chi = ((RouteLite) point.getContent());
            if (chi.getGeo() != null)
              MapDataHelper.addChildMarker(context, skelData, point, chi, true, getCached());

            List<List<MyLatLng>> childPaths = chi.getTrackPoints(context, getCached());
            if (childPaths != null)
              MapDataHelper.addPaths(context, skelData, childPaths, false, true);
          }
        }
      }

      loadAdditionalData(context, skelData);

      return skelData;
    }

    @Override
    public boolean postLoad(MapViewHelper mapViewHelper) {
      // Centers the map on the loaded content and reports the post-load step as handled.
      mapViewHelper.centerContent(true);
      return true;
    }
  };

  protected MapViewHelper.OnMiniMapClick fullMapListener = new MapViewHelper.OnMiniMapClick() {
    @Override
    public void onClick() {
      // If building or showing the full map fragment fails, the error is only printed and the user
      // stays on this screen.
      try {
        FragmentHelpers.changeFragmentWithBack(
                getFragmentManager(),
                FragmentCreator.forgeRouteMapFragment(relPage, content, getCached())
        );
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  protected View.OnClickListener mapDwnListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Without favorites, the offline map is tracked per page id through LocalStorage. This needs
      // relPage, and the menu shows this button only when relPage exists and is downloadable.
      if (!AppConfig.FEAT_FAVORITES) {
        if (!LocalStorage.isMapOffline(relPage.getIdPage())) {
          if (AppConfig.FEAT_DWN_RESTRICTED && !SEMCAUser.isLoggedIn()) {
            // Users who are not logged in get a prompt. Its positive button hands openUserOnStack
            // a callback that repeats this same click, so the check runs again rather than
            // downloading directly.
            AlertDialog dialog = new AlertDialog.Builder(requireContext())
                    .setMessage(RESTRICTED_MSG_R)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(RESTRICTED_BT_R,
                            (dialog1, which) -> {
                              ((MainActivity) requireActivity()).openUserOnStack(
                                      () -> mapDwnListener.onClick(v));
                            })
                    .create();
            dialog.show();
          } else {
            // Every download start is reported before the download UI opens. Both download and
            // delete refresh the menu through onDownloadStateChange.
            doDownloadAnalytics();
            LocalStorage.startMapDownloadUI(getActivity(), relPage.getIdRelease(), relPage.getIdPage(), content, RouteDetailFragmentSkel.this::onDownloadStateChange);
          }
        } else {
          LocalStorage.startMapDeleteUI(requireActivity(), relPage.getIdRelease(), relPage.getIdPage(), RouteDetailFragmentSkel.this::onDownloadStateChange);
        }
      } else {
        // With favorites, the offline copy is tracked by release page when one exists, otherwise
        // by the route content itself. The same key is used in onCreateOptionsMenu and
        // onOptionsItemSelected.
        if (relPage != null) {
          if (!FavoritesStorage.isPageOffline(relPage)) {
            if (AppConfig.FEAT_DWN_RESTRICTED && !SEMCAUser.isLoggedIn()) {
              AlertDialog dialog = new AlertDialog.Builder(requireContext())
                      .setMessage(RESTRICTED_MSG_R)
                      .setNegativeButton(android.R.string.cancel, null)
                      .setPositiveButton(RESTRICTED_BT_R,
                              (dialog1, which) -> {
                                ((MainActivity) requireActivity()).openUserOnStack(
                                        () -> mapDwnListener.onClick(v));
                              })
                      .create();
              dialog.show();
            } else {
              // A downloaded page is also made a favorite. The isFavorite check keeps the toggle
              // from removing a page that is already a favorite.
              if (!FavoritesStorage.isFavorite(relPage))
                FavoritesStorage.toggleFavorite(relPage);
              doDownloadAnalytics();
              FavoritesStorage.startPageDownloadUI(getActivity(), relPage, RouteDetailFragmentSkel.this::onDownloadStateChange);
            }
          } else {
            FavoritesStorage.startPageDeleteUI(getActivity(), relPage, RouteDetailFragmentSkel.this::onDownloadStateChange);
          }
        } else {
          if (!FavoritesStorage.isPageOffline(content)) {
            if (AppConfig.FEAT_DWN_RESTRICTED && !SEMCAUser.isLoggedIn()) {
              AlertDialog dialog = new AlertDialog.Builder(requireContext())
                      .setMessage(RESTRICTED_MSG_R)
                      .setNegativeButton(android.R.string.cancel, null)
                      .setPositiveButton(RESTRICTED_BT_R,
                              (dialog1, which) -> {
                                ((MainActivity) requireActivity()).openUserOnStack(
                                        () -> mapDwnListener.onClick(v));
                              })
                      .create();
              dialog.show();
            } else {
              // Same rule as the release branch, keyed by content because there is no release
              // page.
              if (!FavoritesStorage.isFavorite(content))
                FavoritesStorage.toggleFavorite(content);
              doDownloadAnalytics();
              FavoritesStorage.startPageDownloadUI(getActivity(), content, RouteDetailFragmentSkel.this::onDownloadStateChange);
            }
          } else {
            FavoritesStorage.startPageDeleteUI(getActivity(), content, RouteDetailFragmentSkel.this::onDownloadStateChange);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so onCreateOptionsMenu adds the download and favorite items.
    setHasOptionsMenu(true);

    int scrW = HardwareHelper.getDisplayWidth(getActivity());
    // Computed once per fragment creation. setupView applies it to the gallery and the map block.
    boxH = (int) (scrW / AppConfig.IMG_RATIO);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(LAYOUT_R, container, false);

    for (int res : new int[]{R.id.txtTitle, R.id.txtText, R.id.btReadMore})
      ViewHelper.setTextFont(root.findViewById(res), AppConfig.STD_FONT);
    // Links the read-more button to the expandable text so that tapping it expands the
    // description.
    ViewHelper.setExpandAction(root.findViewById(R.id.btReadMore), (ExpandableTextView) root.findViewById(R.id.txtText));

    // Each of these three boxes is expected to contain a txtHeader view; the lookup result is used
    // without a null check.
    for (int res : new int[]{R.id.boxGallery, R.id.boxItems, R.id.boxProfile}) {
      View box = root.findViewById(res);
      ViewHelper.setTextFont(box.findViewById(R.id.txtHeader), AppConfig.STD_FONT);
    }

    ((SEMCASlideMiniGallery) root.findViewById(R.id.imgGlr)).setGalleryListener(gallListener);
    // Both the small altitude chart and its icon open the full profile screen.
    root.findViewById(R.id.boxProfile).findViewById(R.id.altimProfile).setOnClickListener(profileListener);
    root.findViewById(R.id.boxProfile).findViewById(R.id.btIcon).setOnClickListener(profileListener);

    for (int res : new int[]{R.id.prgBar, R.id.mapProgress})
      ViewHelper.setProgressIndeterminateColor(root.findViewById(res), AppTheme.COLOR_ACCENT_R);

    // Only the promotions section header is styled here. The box becomes visible only if
    // forgeRoutePromosLoadTask finds promotions.
    if (AppConfig.FEAT_ROUTE_PROMOTIONS) {
      View promosV = root.findViewById(R.id.boxContentPromos);
      ((TextView) promosV.findViewById(R.id.txtSectionTitle)).setText(R.string.experiences_label);
      ViewHelper.setTextColor(promosV.findViewById(R.id.txtSectionTitle), R.color.quasinero);
      ViewHelper.setTextFont(promosV.findViewById(R.id.txtSectionTitle), AppConfig.STD_FONT);
    }

    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ABSHelper.setTitleWithFont((AppCompatActivity)getActivity(), AppConfig.AB_FONT, getString(R.string.route_title));

    // The thread is stored so that onResume, which runs right after, does not start a second load.
    asLd = forgeRouteLoadTask();
  }

  /**
   * Returns null without starting anything when the fragment is detached or has no view. Otherwise
   * it hides the content, shows the spinner and starts the thread.
   */
  private Thread forgeRouteLoadTask() {
    if (getActivity() == null || getView() == null)
      return null;

    View root = getView();
    root.findViewById(R.id.content).setVisibility(View.INVISIBLE);
    root.findViewById(R.id.prgBar).setVisibility(View.VISIBLE);

    Thread asTh = new Thread(() -> {
      boolean success = false;

      try {
        // Arguments are tried in the order "route", "page", "link", and the first one present
        // wins. If content is already set, all of this is skipped.
        if (content == null) {
          if (getArguments().getSerializable("route") != null) {
            relPage = null;
            content = SEMCAInterface.getContent(
                    (RouteLite) getArguments().getSerializable("route"),
                    AppConfig.FEAT_ISSUE_ROUTE
            );
            // Issue category markers are loaded on this background thread, using the fragment's
            // resources, before the map can draw them.
            if (AppConfig.FEAT_ISSUE_ROUTE) {
              for (ContentIssue issue : content.getIssues())
                issue.getCategory().loadMarker(getResources());
            }
          } else if (getArguments().getSerializable("page") != null) {
            relPage = SEMCAInterface.getReleasePage(
                    getActivity(),
                    (ReleasePage) getArguments().getSerializable("page"),
                    getCached(),
                    AppConfig.FEAT_REVIEW_ROUTE,
                    AppConfig.FEAT_ISSUE_ROUTE
            );
            content = (Route) relPage.getContent();
            if (AppConfig.FEAT_ISSUE_ROUTE) {
              for (ContentIssue issue : content.getIssues())
                issue.getCategory().loadMarker(getResources());
            }
          } else if (getArguments().getString("link") != null) {
            // Only a link whose decoded type is "route" loads anything. Any other link, or one
            // that fails to decode, leaves content null and ends in the failure branch.
            SEMCAURI.SEMCADecodedUri decoded = SEMCAURI.decodeUri(getArguments().getString("link"));
            if (decoded != null && decoded.contentType.equals("route")) {
              // A release link builds a minimal ReleasePage from the decoded ids so the full page
              // and its children can be fetched. Other links fetch the content by id, with no
              // release page.
              if (decoded.isRelease()) {
                relPage = SEMCAInterface.getReleasePage(
                        getActivity(),
                        new ReleasePage(decoded.idRelease, null, false, decoded.idPage, null),
                        getCached()
                );
                content = (Route) relPage.getContent();
              } else {
                relPage = null;
                content = (Route) SEMCAInterface.getContent(decoded.idContent);
              }
            }
          }
        }

        // Every run waits 500 ms, including reloads where content was already set. An interrupt
        // from onPause during this wait ends the thread without touching the UI.
        Thread.sleep(500);

        // Success means only that content is set. Any other exception is printed and treated as
        // failure.
        if (content != null)
          success = true;
      } catch (InterruptedException e) {
        return;
      } catch (Exception e) {
        e.printStackTrace();
      }

      // onPause nulls asLd, so a result that arrives after the fragment was paused, or after
      // onResume started a fresh load, is dropped.
      if (getActivity() == null || getView() == null || asLd != Thread.currentThread())
        return;

      // A final copy of success is needed so the UI-thread lambda can capture it.
      final boolean fsuccess = success;

      getActivity().runOnUiThread(() -> {
        View currentView = getView();
        // The view may be gone since the check above.
        if (currentView == null)
          return;

        if (fsuccess) {
          // The view is filled while still hidden and shown only after setupView returns. The
          // analytics event fires on each successful load.
          setupView();
          doAnalytics();

          currentView.findViewById(R.id.prgBar).setVisibility(View.GONE);
          currentView.findViewById(R.id.content).setVisibility(View.VISIBLE);

          // The menu was first built before content existed, so it is rebuilt to show the download
          // and favorite items.
          getActivity().invalidateOptionsMenu();

          if (AppConfig.FEAT_ROUTE_PROMOTIONS)
            asPromos = forgeRoutePromosLoadTask();
        } else {
          currentView.findViewById(R.id.prgBar).setVisibility(View.GONE);
          // A failed load shows a network error or an offline-publication error, depending on the
          // cached flag, and then closes the screen.
          if (!getCached())
            Toast.makeText(getActivity(), R.string.generic_comm_error, Toast.LENGTH_SHORT).show();
          else
            Toast.makeText(getActivity(), R.string.offline_pubb_error, Toast.LENGTH_SHORT).show();

          getActivity().onBackPressed();
        }
      });
    });
    asTh.start();

    return asTh;
  }

  /**
   * Returns null without loading when the fragment is detached or the device is offline.
   * Promotions are fetched by the route's content id, so it must run after a successful load.
   */
  private Thread forgeRoutePromosLoadTask() {
    if (getActivity() == null || getView() == null)
      return null;
    if (!HardwareHelper.isDeviceOnline(getActivity()))
      return null;

    View promosV = getView().findViewById(R.id.boxContentPromos);

    Thread asTh = new Thread(() -> {
      List<Promotion> promotions = SEMCAInterface.getPromotionsByArea(content.getId());

      if (getActivity() == null || getView() == null)
        return;

      getActivity().runOnUiThread(() -> {
        // A null or empty result leaves the promotions box as the layout defines it. Only a
        // non-empty list fills the list and makes the box visible.
        if (promotions != null && promotions.size() > 0) {
          ((RecyclerView) promosV.findViewById(R.id.lvRowList)).setAdapter(new PromoAdapter(promotions));

          promosV.findViewById(R.id.prgSectionBar).setVisibility(View.GONE);
          promosV.findViewById(R.id.lblEmpty).setVisibility(View.GONE);
          promosV.findViewById(R.id.lvRowList).setVisibility(View.VISIBLE);
          promosV.setVisibility(View.VISIBLE);
        }
      });
    });
    asTh.start();

    return asTh;
  }

  /**
   * Runs after each successful load, so the init steps below clear their containers before
   * refilling them. The heights must be set before the gallery and map are initialised.
   */
  protected void setupView() {
    if (getView() == null)
      return;

    ViewHelper.setViewHeight(getView().findViewById(R.id.imgGlr), boxH);
    MapViewHelper.setHeight(getView().findViewById(R.id.mapBlock), boxH);

    initGallery();

    // mapView is created in onStart; the map is only initialised here once content exists.
    if (mapView != null)
      mapView.initMap(true);

    initInfographics();

    ((TextView) getView().findViewById(R.id.txtTitle)).setText(content.getTitle());
    HTMLTextViewHelpers.initMarkdownTextView(((TextView) getView().findViewById(R.id.txtText)), content.getContent(), HTMLTextViewHelpers.defaultListener(getActivity(), textviewListener));

    initPOIs();
    initProfile();
  }

  /**
   * The POI box is hidden when there is no release page or it has no children. Otherwise the list
   * is rebuilt from scratch so a reload does not duplicate rows.
   */
  protected void initPOIs() {
    if (relPage == null || relPage.getChildren().isEmpty()) {
      requireView().findViewById(R.id.boxItems).setVisibility(View.GONE);
      return;
    }

    LinearLayout llL = getView().findViewById(R.id.llItemList);
    LayoutInflater vi = LayoutInflater.from(getActivity());

    llL.removeAllViews();

    for (ReleasePage page : relPage.getChildren()) {
      View row = vi.inflate(R.layout.route_detail_item, llL, false);
      initPOIRow(row, page);
      llL.addView(row);
    }
  }

  /**
   * The page stored as the row tag is what childrenListener navigates to.
   */
  protected void initPOIRow(View row, ReleasePage page) {
    ViewHelper.setTextFont(row.findViewById(R.id.txtRight), AppConfig.STD_FONT);
    SEMCAUtils.imageLoad(((ImageView) row.findViewById(R.id.imgLeft)), MyViewHelper.getURLCustomType(page), getCached());

    ((TextView) row.findViewById(R.id.txtRight)).setText(page.getTitle());

    row.setTag(page);
    row.setOnClickListener(childrenListener);
  }

  /**
   * Reuses the release thumbnail layout for a promotion. The price goes in the subtitle, the
   * thumbnail frame gets a fixed height and the itinerary number is hidden.
   */
  protected void setPromoItemView(View convertView, Promotion item) {
    ImageLoader.getInstance().displayImage(item.getImage(), ((ImageView) convertView.findViewById(R.id.imgThumb)));
    ViewHelper.setViewHeight(convertView.findViewById(R.id.imgFrame), getResources().getDimensionPixelSize(R.dimen.exp_thumb_width));

    ((TextView) convertView.findViewById(R.id.txtTitle)).setText(item.getTitle());
    ViewHelper.setTextFont(convertView.findViewById(R.id.txtTitle), AppConfig.STD_FONT);

    ((TextView) convertView.findViewById(R.id.txtSubtitle)).setText(item.getPrice());
    ViewHelper.setTextFont(convertView.findViewById(R.id.txtSubtitle), AppConfig.STD_FONT);
    convertView.findViewById(R.id.txtSubtitle).setVisibility(View.VISIBLE);

    convertView.findViewById(R.id.boxItiNum).setVisibility(View.GONE);
  }

  /**
   * The infographics box is hidden when the route has none. The grid is cleared first for the same
   * reload reason as the POI list.
   */
  protected void initInfographics() {
    if (!content.hasInfographics()) {
      getView().findViewById(R.id.boxInfographics).setVisibility(View.GONE);
      return;
    }

    GridLayout grl = getView().findViewById(R.id.grdInfographics);
    LayoutInflater vi = LayoutInflater.from(getActivity());

    grl.removeAllViews();

    for (ContentInfographic infographic : content.getInfographics()) {
      View cell = vi.inflate(LAYOUT_INFOGRAPHIC_ITEM_R, grl, false);

      ImageLoader.getInstance().displayImage(infographic.getIconPath(), (ImageView) cell.findViewById(R.id.imgIcon));

      ((TextView) cell.findViewById(R.id.txtTextTop)).setText(infographic.getTopText());
      ((TextView) cell.findViewById(R.id.txtTextBottom)).setText(infographic.getBottomText());

      initInfographicCell(cell);

      grl.addView(cell);
    }
  }

  /**
   * Default styling hook for each infographic cell, called before the cell is added to the grid.
   */
  protected void initInfographicCell(View v) {
    ViewHelper.setTextFont(v.findViewById(R.id.txtTextTop), AppConfig.STD_FONT);
    ViewHelper.setTextFont(v.findViewById(R.id.txtTextBottom), AppConfig.STD_FONT);
  }

  /**
   * galu and gald stay parallel: route images get null data (a new Object array starts as all
   * nulls) and child point images carry their ReleasePage. For example, 2 route images and 1 child
   * image give gald = [null, null, page].
   */
  protected void initGallery() {
    String[] galu = content.getImages();
    Object[] gald = new Object[galu.length];

    if (relPage != null) {
      for (ReleasePage chi : relPage.getChildren()) {
        if (chi.getContent() instanceof PointLite) {
          if (((PointLite) chi.getContent()).getImage() != null) {
            galu = (String[]) ArrayUtils.add(galu, ((PointLite) chi.getContent()).getImage());
            gald = ArrayUtils.add(gald, chi);
          }
        }
      }
    }

    // With no images the gallery box is hidden, even if the route has a video.
    if (galu.length > 0) {
      SEMCASlideMiniGallery cg = getView().findViewById(R.id.imgGlr);

      cg.setCached(getCached());
      if (AppTheme.GLR_ANIM_BREATH)
        cg.setAnimation(R.anim.image_breath);

      // The video thumbnail is added only when the device is online and the route has a video.
      if (HardwareHelper.isDeviceOnline(getActivity()) && content.hasVideo()) {
        View videoThumbV = forgeVideoThumbView();
        videoThumbV.setTag("video");

        cg.initGallery(videoThumbV, galu, gald, R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
      } else {
        cg.initGallery(galu, gald, R.drawable.glr_indicator_on, R.drawable.glr_indicator_off);
      }
    } else
      getView().findViewById(R.id.boxGallery).setVisibility(View.GONE);
  }

  /**
   * Inflated without a parent; the caller sets the "video" tag that gallListener checks.
   */
  protected View forgeVideoThumbView() {
    View videoThumbV = LayoutInflater.from(getActivity()).inflate(R.layout.block_videothumb, null, false);

    ImageLoader.getInstance().displayImage(content.getVideoThumb(), (ImageView) videoThumbV.findViewById(R.id.imgVideo));

    return videoThumbV;
  }

  /**
   * Whether a track exists is decided on a background thread. The track is then read again on the
   * UI thread to build the chart, and the box appears only if initView accepts the data.
   */
  protected void initProfile() {
    ProfileViewSmall profile = getProfileViewSmall(getActivity());

    new Thread(() -> {
      boolean showButton = (content.getTrackPoints(getActivity(), getCached()) != null);

      if (getActivity() != null) {
        getActivity().runOnUiThread(() -> {
          if (showButton && getView() != null) {
            profileV = getView().findViewById(R.id.altimProfile);
            if (profileV.initView(profile, content.getTrackPoints(getActivity(), getCached())))
              getView().findViewById(R.id.boxProfile).setVisibility(View.VISIBLE);
          }
        });
      }
    }).start();
  }

  /**
   * Supplies the profile configuration that initProfile passes to the altitude chart.
   */
  abstract protected ProfileViewSmall getProfileViewSmall(Context context);

  /**
   * Called at the end of loadMapData, after the track and child markers are added; by default it
   * adds nothing.
   */
  public void loadAdditionalData(Context context, MapData mapData) {
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.route_detail, menu);

    // Without favorites only the map download item shows; with them the star and the page
    // download.
    if (!AppConfig.FEAT_FAVORITES) {
      menu.findItem(R.id.mnRouteFav).setVisible(false);

      // The map download button appears only for a downloadable release page. Its icon shows
      // delete when the map is already offline and download otherwise.
      menu.findItem(R.id.mnBtRouteMap).setVisible((relPage != null) && relPage.isDownloadable());

      if (relPage != null) {
        View actionView = menu.findItem(R.id.mnBtRouteMap).getActionView();

        if (actionView != null) {
          Log.d("TAG", ""+LocalStorage.isMapOffline(relPage.getIdPage()));
          ((ImageView) actionView.findViewById(R.id.btImg)).setImageResource(LocalStorage.isMapOffline(relPage.getIdPage()) ? R.drawable.mn_map_del : R.drawable.mn_map_dwn);

          // The button is disabled while any map download is running, not only this page's.
          actionView.findViewById(R.id.btImg).setEnabled(!LocalStorage.isSomethingDownloading());
          actionView.findViewById(R.id.btImg).setOnClickListener(mapDwnListener);
        }
      }
    } else {
      // With favorites, the download button and the star appear only once content has loaded.
      // Offline state and favorite state are looked up by release page when there is one.
      menu.findItem(R.id.mnBtRouteMap).setVisible(content != null);
      View favActionView = menu.findItem(R.id.mnBtRouteMap).getActionView();
      if (content != null && favActionView != null) {
        boolean offline = relPage != null ? FavoritesStorage.isPageOffline(relPage) : FavoritesStorage.isPageOffline(content);
        ((ImageView) favActionView.findViewById(R.id.btImg)).setImageResource(offline ? R.drawable.mn_map_del : R.drawable.mn_map_dwn);
        favActionView.findViewById(R.id.btImg).setOnClickListener(mapDwnListener);
      }

      menu.findItem(R.id.mnRouteFav).setVisible(content != null);

      if (content != null) {
        if (relPage != null) { // favorites are pointing a specific release
          menu.findItem(R.id.mnRouteFav).setIcon(FavoritesStorage.isFavorite(relPage) ? R.drawable.mn_favorite_on : R.drawable.mn_favorite_off);
        } else {
          menu.findItem(R.id.mnRouteFav).setIcon(FavoritesStorage.isFavorite(content) ? R.drawable.mn_favorite_on : R.drawable.mn_favorite_off);
        }
      }
    }

    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Toggles the favorite. If the item is no longer a favorite afterwards, its offline copy is
    // deleted with no completion callback, and the menu is rebuilt to show the new star.
    if (item.getItemId() == R.id.mnRouteFav) {
      // As in onCreateOptionsMenu, a standalone route (no release page) is kept by its content.
      if (relPage != null) FavoritesStorage.toggleFavorite(relPage); else FavoritesStorage.toggleFavorite(content);

      if (relPage != null ? !FavoritesStorage.isFavorite(relPage) : !FavoritesStorage.isFavorite(content))
        FavoritesStorage.startPageDelete(getActivity(), relPage != null ? relPage : content, null);

      requireActivity().invalidateOptionsMenu();

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Menu refresh after a download or delete. If the fragment is detached, requireActivity throws
   * and the exception is ignored.
   */
  protected void onDownloadStateChange() {
    try {
      requireActivity().supportInvalidateOptionsMenu();
    } catch (Exception e) {
    }
  }

  @Override
  public void onStart() {
    // Any earlier helper is destroyed before a new one is bound to mapBlock. requireView throws if
    // the view does not exist yet.
    super.onStart();

    if (mapView != null) {
      mapView.onDestroy();
      mapView = null;
    }

    mapView = new MyMapViewHelper(getActivity(), requireView().findViewById(R.id.mapBlock), AppConfig.MAP_DEFAULT_LAYER, mapCallback, fullMapListener);
  }

  @Override
  public void onResume() {
    super.onResume();

    // After onPause has cleared asLd this starts a new load. Since content is usually set by then,
    // it only waits and runs setupView again.
    if (asLd == null)
      asLd = forgeRouteLoadTask();

    // With content already loaded the map is initialised at once; otherwise setupView does it
    // after loading.
    if (mapView != null) {
      if (content != null)
        mapView.initMap(true);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Interrupting and clearing asLd makes a running load either exit during its sleep or drop its
    // result at the current-thread check.
    if (asLd != null) {
      asLd.interrupt();
      asLd = null;
    }

    if (mapView != null)
      mapView.abortLoadings();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Frees the map helper together with the view it draws into.
    if (mapView != null)
      mapView.onDestroy();
  }

  /**
   * Both events are keyed by the route's content id, so content must be loaded before either is
   * called.
   */
  protected void doAnalytics() {
    GAnalytics.trackEvent("route_detail", content.getId());
  }

  protected void doDownloadAnalytics() {
    GAnalytics.trackEvent("route_download", content.getId());
  }

  /**
   * Adapter for the promotions list.
   */
  protected class PromoAdapter extends RecyclerView.Adapter<UniversalViewHolder> {
    /**
     * The list is kept by reference as passed in and read for count and binding.
     */
    private final List<Promotion> items;

    public PromoAdapter(List<Promotion> items) {
      this.items = items;
    }

    @Override
    public UniversalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.release_thumb_item, parent, false);
      // The click listener is set once per holder; the promotion it opens comes from the tag
      // updated on each bind.
      v.setOnClickListener(promoItemListener);
      return new UniversalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(UniversalViewHolder holder, int position) {
      View v = holder.convertView;

      Promotion item = items.get(position);
      // The tag must be updated on each bind because rows are recycled for other positions.
      v.setTag(item);

      setPromoItemView(v, item);
    }

    @Override
    public int getItemViewType(int position) {
      // All rows use the same layout, so there is a single view type.
      return 0;
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }
}
