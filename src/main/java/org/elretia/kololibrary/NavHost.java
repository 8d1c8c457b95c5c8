package org.elretia.kololibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The NavHost interface describes the methods that are needed to push fragments
 * on the navigation stack.
 */
public interface NavHost {

    /**
     * Parcelable navigation entry that carries only a title.
     */
    @SuppressWarnings("unused")
    class NavInfo implements Parcelable {

        /**
         * Android needs this static CREATOR to rebuild a NavInfo from a Parcel. It delegates to
         * the Parcel constructor.
         */
        public static final Parcelable.Creator<NavInfo> CREATOR = new Parcelable.Creator<NavInfo>() {
            @Override
            public NavInfo createFromParcel(final Parcel source) {
                return new NavInfo(source);
            }

            @Override
            public NavInfo[] newArray(final int size) {
                return new NavInfo[size];
            }
        };

        private String title;

        public NavInfo() {
            super();
        }

        public NavInfo(String title) {
            super();
            this.title = title;
        }

        /**
         * Must read fields in the same order writeToParcel writes them. Today that is only the
         * title, and null is allowed.
         */
        protected NavInfo(Parcel in) {
            this.title = in.readString();
        }

        public String getTitle() {
            return this.title;
        }

        @SuppressWarnings("SameParameterValue")
        public void setTitle(String value) {
            this.title = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
        }
    }

    /**
     * Navigate to a newer screen by pushing it on the navigation stack.
     */
    @SuppressWarnings("unused")
    void pushFragment(BaseFragment caller, BaseFragment fragment,
                      boolean clearStack);

    /**
     * Navigate to a newer screen by pushing it on the navigation stack.
     */
    void pushFragment(NavInfo navInfo, BaseFragment fragment,
                      boolean clearStack,
                      boolean immediately);
}
