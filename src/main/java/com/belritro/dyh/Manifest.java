package com.belritro.dyh;

public final class Manifest {

    public static final class permission {
        /**
         * Custom permission name kept as a constant for code that references it.
         */
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
