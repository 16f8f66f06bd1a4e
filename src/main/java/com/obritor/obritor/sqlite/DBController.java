/*
 * Wraps the controller DataController.getController returns, exposing its helper and holding one
 * ContentValues visible to package classes.
 */
package com.obritor.obritor.sqlite;

import android.content.ContentValues;

public class DBController {
    private DataController mController;
    final ContentValues mCommonValues;

    DBController() {
        mController = DataController.getController();
        mCommonValues = new ContentValues();
    }

    public DataController.DataHelper getHelper(){
        return mController.getHelper();
    }

}
