package jp.gr.java_conf.siranet.sky;

/**
 * One row of the search list: the object's category code, its position in that category's list,
 * and the name shown. Rows are sorted and filtered by toString(), which is the name.
 */
public class SearchItem {
    int category;
    int index;
    String name;

    SearchItem(int category, int index, String name) {
        this.category = category;
        this.index = index;
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
