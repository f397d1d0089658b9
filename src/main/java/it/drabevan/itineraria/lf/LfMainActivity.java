package it.drabevan.itineraria.lf;

import it.drabevan.semcaskel.MainActivity;

/** The app's main activity: the drawer and the fragment host. */
public class LfMainActivity extends MainActivity {
}
