/*
 * Carries an interface call's result code and message, and can be written to a Parcel or
 * serialized with Java serialization.
 */
package com.bralatia.lianlian.iqiyi.net;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ResponseBase implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * 接口调用结果信息
     */
    public String msg;
    /**
     * 接口调用结果码
     */
    public int code;


    public static final Creator<ResponseBase> CREATOR = new Creator<ResponseBase>() {
        @Override
        public ResponseBase createFromParcel(Parcel in) {
            return new ResponseBase(in);
        }

        @Override
        public ResponseBase[] newArray(int size) {
            return new ResponseBase[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing msg then code must match the read order in the Parcel constructor, or the fields
        // come back mismatched.
        dest.writeString(msg);
        dest.writeInt(code);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    protected ResponseBase(Parcel in) {
        msg = in.readString();
        code = in.readInt();
    }

    public ResponseBase() {
        super();
    }
}
