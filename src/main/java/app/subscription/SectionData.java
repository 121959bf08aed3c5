/*
 * Pairs a title with an untyped item list stored by reference, so changes made elsewhere show
 * through getItems.
 */
package app.subscription;

import java.util.ArrayList;

public class SectionData {
    public SectionData(String title, ArrayList items) {
        this.title = title;
        this.items = items;
    }

    protected ArrayList items;
    protected String title;


    public ArrayList getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }
}
