/*
 * Immutable record of one lesson (ids, lesson number, two names, sort key) that can be passed in
 * Intents and Bundles as a Parcelable. writeToParcel and the Parcel constructor handle the six
 * fields in the same order, and CREATOR calls that constructor. equals and hashCode cover all six
 * fields.
 */
package com.garrebex.vlj_g_b1.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrebex.vlj_g_b1.localization.StringUtils;

public class Lesson implements Parcelable {
	private int id;
	private int lessonGroupId;
	private String lessonNo;
	private String name;
	private String nameE;
	private int sort;

	public static final Parcelable.Creator<Lesson> CREATOR = new Parcelable.Creator<Lesson>() {

		@Override
		public Lesson createFromParcel(Parcel source) {
			return new Lesson(source);
		}

		@Override
		public Lesson[] newArray(int size) {
			return new Lesson[size];
		}
	};

	public Lesson(int id, int lessonGroupId, String lessonNo, String name,
	        String nameE, int sort) {
		this.id = id;
		this.lessonGroupId = lessonGroupId;
		this.lessonNo = lessonNo;
		this.name = name;
		this.nameE = nameE;
		this.sort = sort;
	}

	/**
	 * Must read in exactly writeToParcel's order: id, lessonGroupId, lessonNo, name, nameE, sort;
	 * swapping two reads would put values in the wrong fields or misread the parcel.
	 */
	public Lesson(Parcel source) {
		id = source.readInt();
		lessonGroupId = source.readInt();
		lessonNo = source.readString();
		name = source.readString();
		nameE = source.readString();
		sort = source.readInt();
	}

	public int getId() {
		return id;
	}

	public String getLessonNo() {
		return lessonNo;
	}

	public String getName() {
		return name;
	}

	public String getNameE() {
		return nameE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Lesson other = (Lesson) obj;
		if (id != other.id)
			return false;
		if (lessonGroupId != other.lessonGroupId)
			return false;
		// Strings are compared through StringUtils.isEqual rather than equals; every one of the
		// six fields must match for true.
		if (!StringUtils.isEqual(lessonNo, other.lessonNo))
			return false;
		if (!StringUtils.isEqual(name, other.name))
			return false;
		if (!StringUtils.isEqual(nameE, other.nameE))
			return false;
		if (sort != other.sort)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier hash, with null strings counted as 0; for example id 1,
		// lessonGroupId 2, null strings and sort 0 step through 32, 994, 30814, 955234 and
		// 29612254 to end at 917979874.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + lessonGroupId;
		result = prime * result + ((lessonNo == null) ? 0 : lessonNo.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((nameE == null) ? 0 : nameE.hashCode());
		result = prime * result + sort;
		return result;
	}

	@Override
	public String toString() {
		return "Lesson [id=" + id + ", lessonGroupId=" + lessonGroupId
		        + ", lessonNo=" + lessonNo + ", name=" + name + ", nameE="
		        + nameE + ", sort=" + sort + "]";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(lessonGroupId);
		dest.writeString(lessonNo);
		dest.writeString(name);
		dest.writeString(nameE);
		dest.writeInt(sort);
	}
}
