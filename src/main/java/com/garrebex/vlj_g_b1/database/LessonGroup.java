/*
 * Parcelable group of lessons with an id, two names and a sort key. It is written and read field
 * by field, with its Lesson list carried through Lesson.CREATOR, so the list's order and contents
 * survive the trip. equals and hashCode include the lesson list alongside the other fields.
 */
package com.garrebex.vlj_g_b1.database;

import android.os.Parcel;
import android.os.Parcelable;

import com.garrebex.vlj_g_b1.localization.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class LessonGroup implements Parcelable {
	private int id;
	private String lessonGroupName;
	private String lessonGroupNameE;
	private int sort;
	/**
	 * Initialized here so the Parcel constructor has a list for readTypedList to fill; the other
	 * constructor replaces it with the caller's list.
	 */
	private List<Lesson> lessons = new ArrayList<Lesson>();
	
	public static final Parcelable.Creator<LessonGroup> CREATOR = new Parcelable.Creator<LessonGroup>() {

		@Override
		public LessonGroup createFromParcel(Parcel source) {
			return new LessonGroup(source);
		}

		@Override
		public LessonGroup[] newArray(int size) {
			return new LessonGroup[size];
		}
	};

	public LessonGroup(int id,
	        String lessonGroupName, String lessonGroupNameE, int sort,
	        List<Lesson> lessons) {
		this.id = id;
		this.lessonGroupName = lessonGroupName;
		this.lessonGroupNameE = lessonGroupNameE;
		this.sort = sort;
		// Keeps the caller's list itself, so later changes to that list show up in this group and
		// in getLessons.
		this.lessons = lessons;
	}
	
	public LessonGroup(Parcel source) {
		id = source.readInt();
		lessonGroupName = source.readString();
		lessonGroupNameE = source.readString();
		sort = source.readInt();
		// Read last, after sort, mirroring writeToParcel's order: id, name, nameE, sort, lessons.
		source.readTypedList(lessons, Lesson.CREATOR);
	}
	
	public String getLessonGroupName() {
		return lessonGroupName;
	}
	
	public String getLessonGroupNameE() {
		return lessonGroupNameE;
	}
	
	public Lesson[] getLessons() {
		// Returns a new array on each call, so reordering it leaves the group unchanged, though
		// the Lesson objects themselves are shared.
		return lessons.toArray(new Lesson[lessons.size()]);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LessonGroup other = (LessonGroup) obj;
		// List.equals compares the lessons one by one in order using Lesson.equals, so the same
		// lessons in a different order make two groups unequal.
		if (lessons == null) {
			if (other.lessons != null) {
				return false;
			}
		} else if (!lessons.equals(other.lessons)) {
			return false;
		}
		if (id != other.id) {
			return false;
		}
		if (!StringUtils.isEqual(lessonGroupName, other.lessonGroupName)) {
			return false;
		}
		if (!StringUtils.isEqual(lessonGroupNameE, other.lessonGroupNameE)) {
			return false;
		}
		if (sort != other.sort) {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lessons == null) ? 0 : lessons.hashCode());
		result = prime * result + id;
		result = prime * result
		        + ((lessonGroupName == null) ? 0 : lessonGroupName.hashCode());
		result = prime * result
		        + ((lessonGroupNameE == null) ? 0 : lessonGroupNameE.hashCode());
		result = prime * result + sort;
		return result;
	}
	
	@Override
	public String toString() {
		return "Lesson [id=" + id + ", lessonGroupName=" + lessonGroupName +
		        ", lessonGroupNameE=" + lessonGroupNameE + ", sort=" + sort +
		        ", lessons=" + lessons + "]";
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(lessonGroupName);
		dest.writeString(lessonGroupNameE);
		dest.writeInt(sort);
		dest.writeTypedList(lessons);
	}
}
