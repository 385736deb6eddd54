package app.platformview;

import io.flutter.view.c_2;

class ViewHolder {

    private c_2 view;

    void setView(c_2 view) {
        this.view = view;
    }

}
