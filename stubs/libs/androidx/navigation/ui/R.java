// Stand-in for the R class of androidx.navigation:navigation-ui, which no registry serves here: its
// default navigation animations, which are the app's own anim resources of the same names.
package androidx.navigation.ui;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int nav_default_enter_anim = com.garvira.android.R.anim.nav_default_enter_anim;
        public static final int nav_default_exit_anim = com.garvira.android.R.anim.nav_default_exit_anim;
        public static final int nav_default_pop_enter_anim = com.garvira.android.R.anim.nav_default_pop_enter_anim;
        public static final int nav_default_pop_exit_anim = com.garvira.android.R.anim.nav_default_pop_exit_anim;

        private anim() {
        }
    }
}
