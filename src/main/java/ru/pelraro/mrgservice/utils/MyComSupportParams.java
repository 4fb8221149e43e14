/*
 * Holds four settings with plain getters and setters and carries them across a Parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order, code, category,
 * language, fullscreen, or values land in the wrong fields.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the game passes to the support screen.
 */
public class MyComSupportParams implements Parcelable
{
    /**
     * A default instance has all three strings null and fullscreen false; any string may stay null
     * through parcelling.
     */
    private String code;
    private String category;
    private String localizationLanguage;
    private boolean fullscreen;

    public MyComSupportParams() {}

    private MyComSupportParams(Parcel in)
    {
        code = in.readString();
        category = in.readString();
        localizationLanguage = in.readString();
        // fullscreen is written as 1 or 0, and any nonzero int reads back as true.
        fullscreen = in.readInt() != 0;
    }

    /**
     * The Parcelable contract looks up this public static CREATOR to rebuild instances, as
     * getParcelable does in the V1 fragment.
     */
    public static final Creator<MyComSupportParams> CREATOR = new Creator<MyComSupportParams>()
    {
        @Override
        public MyComSupportParams createFromParcel(Parcel in)
        {
            return new MyComSupportParams(in);
        }

        @Override
        public MyComSupportParams[] newArray(int size)
        {
            return new MyComSupportParams[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(code);
        dest.writeString(category);
        dest.writeString(localizationLanguage);
        dest.writeInt(fullscreen ? 1 : 0);
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are inside, so no content flags are reported.
        return 0;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getLocalizationLanguage()
    {
        return localizationLanguage;
    }

    public void setLocalizationLanguage(String localizationLanguage)
    {
        this.localizationLanguage = localizationLanguage;
    }

    public boolean isFullscreen()
    {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen)
    {
        this.fullscreen = fullscreen;
    }
}
