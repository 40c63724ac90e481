// Stand-in for Armaments' StatusType (the add-on isn't available here): the status meters; the mod looks up BLEEDING by name.
package com.er.status;

public enum StatusType {
    BLEEDING
}
