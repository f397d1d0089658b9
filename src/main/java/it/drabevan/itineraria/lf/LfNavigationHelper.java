package it.drabevan.itineraria.lf;

import it.drabevan.itineraria.lf.fragments.PageDetailFragment;
import it.drabevan.itineraria.lf.fragments.PointDetailFragment;
import it.drabevan.itineraria.lf.fragments.ProfileViewFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseCoverDetailFragment;
import it.drabevan.itineraria.lf.fragments.ReleaseListFragment;
import it.drabevan.itineraria.lf.fragments.ReleasePagerFragment;
import it.drabevan.itineraria.lf.fragments.RouteDetailFragment;
import it.drabevan.itineraria.lf.fragments.RouteMapFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueDetailFragment;
import it.drabevan.itineraria.lf.fragments.extras.IssueFormFragment;
import it.drabevan.itineraria.lf.fragments.extras.ReviewFormFragment;
import it.drabevan.itineraria.lf.fragments.extras.ReviewListFragment;
import it.drabevan.itineraria.lf.fragments.extras.SuggestionFormFragment;
import it.drabevan.itineraria.lf.fragments.user.UserLoginFragment;
import it.drabevan.itineraria.lf.fragments.user.UserPassChangeFragment;
import it.drabevan.itineraria.lf.fragments.user.UserProfileFragment;
import it.drabevan.itineraria.lf.fragments.user.UserRegisterFragment;
import it.drabevan.itineraria.lf.fragments.user.UserUpdateFragment;
import it.drabevan.semcaskel.CycleNaviActivitySkel;
import it.drabevan.semcaskel.DirectionNaviActivitySkel;
import it.drabevan.semcaskel.data.NavigationHelper;
import it.drabevan.semcaskel.fragments.PageDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.PointDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleaseCoverDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleaseListFragmentSkel;
import it.drabevan.semcaskel.fragments.ReleasePagerFragmentSkel;
import it.drabevan.semcaskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.IssueDetailFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.IssueFormFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.ReviewFormFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.ReviewListFragmentSkel;
import it.drabevan.semcaskel.fragments.extras.SuggestionFormFragmentSkel;
import it.drabevan.semcaskel.fragments.fullmaps.RouteMapFragmentSkel;
import it.drabevan.semcaskel.fragments.generics.ProfileViewFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserPassChangeFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserRegisterFragmentSkel;
import it.drabevan.semcaskel.fragments.user.UserUpdateFragmentSkel;

/** Hands the app's own screens to the skeleton. */
public class LfNavigationHelper extends NavigationHelper {

	@Override public Class<? extends CycleNaviActivitySkel> getCycleNavigatorActivity() { return LfCycleNaviActivity.class; }
	@Override public Class<? extends DirectionNaviActivitySkel> getDirectionNavigatorActivity() { return LfDirectionNaviActivity.class; }

	@Override public ProfileViewFragmentSkel getProfileFrag() { return new ProfileViewFragment(); }
	@Override public ReleaseListFragmentSkel getReleaseListFrag() { return new ReleaseListFragment(); }
	@Override public RouteDetailFragmentSkel getRouteDetailFrag() { return new RouteDetailFragment(); }
	@Override public PointDetailFragmentSkel getPOIDetailFrag() { return new PointDetailFragment(); }
	@Override public ReleaseCoverDetailFragmentSkel getReleaseDetailFrag() { return new ReleaseCoverDetailFragment(); }
	@Override public PageDetailFragmentSkel getPageDetailFragment() { return new PageDetailFragment(); }
	@Override public ReleasePagerFragmentSkel getReleasePagerFrag() { return new ReleasePagerFragment(); }
	@Override public RouteMapFragmentSkel getRouteMapFrag() { return new RouteMapFragment(); }

	@Override public ReviewListFragmentSkel getReviewListFragment() { return new ReviewListFragment(); }
	@Override public ReviewFormFragmentSkel getReviewFormFragment() { return new ReviewFormFragment(); }
	@Override public IssueDetailFragmentSkel getIssueDetailFragment() { return new IssueDetailFragment(); }
	@Override public IssueFormFragmentSkel getIssueFormFragment() { return new IssueFormFragment(); }
	@Override public SuggestionFormFragmentSkel getSuggestionFormFragment() { return new SuggestionFormFragment(); }

	@Override
	public UserLoginFragmentSkel getUserLoginFragment(Runnable postLogin) {
		UserLoginFragmentSkel.onPostLogin = postLogin;
		return new UserLoginFragment();
	}

	@Override
	public UserRegisterFragmentSkel getUserRegisterFragment(Runnable postLogin) {
		UserRegisterFragmentSkel.onPostLogin = postLogin;
		return new UserRegisterFragment();
	}

	@Override public UserProfileFragmentSkel getUserProfileFragment() { return new UserProfileFragment(); }
	@Override public UserPassChangeFragmentSkel getUserPassChangeFragment() { return new UserPassChangeFragment(); }
	@Override public UserUpdateFragmentSkel getUserUpdateFragment() { return new UserUpdateFragment(); }
}
