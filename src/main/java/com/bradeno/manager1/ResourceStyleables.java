/*
 * Holds, for three custom views, an int array of attribute resource ids and one int constant per
 * attribute giving that attribute's position in the array. Arrays and indices of this shape are
 * what Android's obtainStyledAttributes and TypedArray work with: the array selects the attributes
 * to read, and each constant indexes the values read back. Each constant must therefore match the
 * position of its id in the array. In every array the ids run in ascending order, while the
 * constants are listed by name, so their listing order says nothing about array order.
 */
package com.bradeno.manager1;

/**
 * Styleable attribute arrays and their indices for the custom views.
 */
public final class ResourceStyleables {
    /**
     * Each array here is followed by the constants that index it.
     */
    public static final class Styleable {
        /**
         * Twenty-one ids, and the 21 SwitchButton_ constants below use every position from 0 to 20
         * exactly once: for example SwitchButton_kswOnDrawable = 0 selects 2130771972 and
         * SwitchButton_kswInsetBottom = 20 selects 2130771992.
         */
        public static final int[] SwitchButton = {
                2130771972, 2130771973, 2130771974, 2130771975,
                2130771976, 2130771977, 2130771978, 2130771979,
                2130771980, 2130771981, 2130771982, 2130771983,
                2130771984, 2130771985, 2130771986, 2130771987,
                2130771988, 2130771989, 2130771990, 2130771991, 2130771992
        };
        /**
         * Adding or removing an id shifts every later position, so these constants have to be
         * renumbered together with the array.
         */
        public static final int SwitchButton_kswAnimationVelocity = 14;
        public static final int SwitchButton_kswInsetBottom = 20;
        public static final int SwitchButton_kswInsetLeft = 17;
        public static final int SwitchButton_kswInsetRight = 18;
        public static final int SwitchButton_kswInsetTop = 19;
        public static final int SwitchButton_kswMeasureFactor = 16;
        public static final int SwitchButton_kswOffColor = 11;
        public static final int SwitchButton_kswOffDrawable = 1;
        public static final int SwitchButton_kswOnColor = 10;
        public static final int SwitchButton_kswOnDrawable = 0;
        public static final int SwitchButton_kswRadius = 15;
        public static final int SwitchButton_kswThumbColor = 12;
        public static final int SwitchButton_kswThumbDrawable = 2;
        public static final int SwitchButton_kswThumbPressedColor = 13;
        public static final int SwitchButton_kswThumb_height = 9;
        public static final int SwitchButton_kswThumb_margin = 3;
        public static final int SwitchButton_kswThumb_marginBottom = 5;
        public static final int SwitchButton_kswThumb_marginLeft = 6;
        public static final int SwitchButton_kswThumb_marginRight = 7;
        public static final int SwitchButton_kswThumb_marginTop = 4;
        public static final int SwitchButton_kswThumb_width = 8;

        /**
         * Thirteen ids, indexed by the 13 TopBarView_ constants, which cover positions 0 to 12
         * once each; TopBarView_tbv_tbBgColor = 0 selects 2130771993.
         */
        public static final int[] TopBarView = {
                2130771993, 2130771994, 2130771995, 2130771996,
                2130771997, 2130771998, 2130771999, 2130772000,
                2130772001, 2130772002, 2130772003, 2130772004,
                2130772005
        };
        public static final int TopBarView_tbv_centerText = 6;
        public static final int TopBarView_tbv_centerTextColor = 9;
        public static final int TopBarView_tbv_centerTextSize = 12;
        public static final int TopBarView_tbv_leftIcon = 3;
        public static final int TopBarView_tbv_leftText = 2;
        public static final int TopBarView_tbv_leftTextColor = 7;
        public static final int TopBarView_tbv_leftTextSize = 10;
        public static final int TopBarView_tbv_rifhtTextSize = 11;
        public static final int TopBarView_tbv_rightIcon = 4;
        public static final int TopBarView_tbv_rightText = 5;
        public static final int TopBarView_tbv_rightTextColor = 8;
        public static final int TopBarView_tbv_showLine = 1;
        public static final int TopBarView_tbv_tbBgColor = 0;

        /**
         * Seventeen ids: the android_padding constants use the first four positions (0 to 3), and
         * the wil_ constants use positions 4 to 16.
         */
        public static final int[] WalletItemLayout = {
                16842966, 16842967, 16842968, 16842969,
                2130772006, 2130772007, 2130772008, 2130772009,
                2130772010, 2130772011, 2130772012, 2130772013,
                2130772014, 2130772015, 2130772016, 2130772017,
                2130772018
        };
        /**
         * The padding indices follow the array's leading entries in the order left 0, top 1, right
         * 2, bottom 3, not the order in which the names are listed.
         */
        public static final int WalletItemLayout_android_paddingBottom = 3;
        public static final int WalletItemLayout_android_paddingLeft = 0;
        public static final int WalletItemLayout_android_paddingRight = 2;
        public static final int WalletItemLayout_android_paddingTop = 1;
        /**
         * Position 12 selects 2130772014, the ninth of the wil_ ids, which start at position 4.
         */
        public static final int WalletItemLayout_wil_Type = 12;
        public static final int WalletItemLayout_wil_arrowMargin = 14;
        public static final int WalletItemLayout_wil_change_bg = 11;
        public static final int WalletItemLayout_wil_leftItemType = 15;
        public static final int WalletItemLayout_wil_leftmarginRight = 8;
        public static final int WalletItemLayout_wil_lefttext = 5;
        public static final int WalletItemLayout_wil_lefttextColor = 7;
        public static final int WalletItemLayout_wil_lefttextSize = 4;
        public static final int WalletItemLayout_wil_lefttextcount = 6;
        public static final int WalletItemLayout_wil_linealignpadding_left = 9;
        public static final int WalletItemLayout_wil_linealignpadding_right = 10;
        public static final int WalletItemLayout_wil_othItemType = 16;
        public static final int WalletItemLayout_wil_showArrow = 13;

    }
}
