/*
 * Pairs a category name with its domain array; toString uses Arrays.toString, so a null array
 * prints as null.
 */
package com.quavitec.privacy.models.containers;

import java.util.Arrays;

public class DomainCategory {


    public String categoryName;
    public String[] categoryDomainList;


    @Override
    public String toString() {
        return "DomainCategory{" +
                "categoryName='" + categoryName + '\'' +
                ", categoryDomainList=" + Arrays.toString(categoryDomainList) +
                '}';
    }
}
