/*
 * Maps a theme number kept in row _id 1 of user_set to a style resource and applies it to the
 * activity, in a variant with or without the action bar. getTheme reads the stored number afresh
 * on each call and SaveTheme writes it. Both setTheme methods read it through getTheme before
 * calling the activity's setTheme.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.ContentValues;

import androidx.appcompat.app.AppCompatActivity;

import studio.dorvibex.exagear.installer.R;

public class ThemeMethods {
    /**
     * Values 1 to 7 select a style; any other stored value, such as 0, matches no case and leaves
     * the activity's current theme in place.
     */
    public static final int THEME_BLACK = 1;
    public static final int THEME_BLUE = 2;
    public static final int THEME_GREEN = 3;
    public static final int THEME_PINK = 4;
    public static final int THEME_PURPLE = 5;
    public static final int THEME_RED = 6;
    public static final int THEME_YELLOW = 7;

    private int theme = 0;
    private AppCompatActivity context;
    public ThemeMethods(AppCompatActivity context){
        this.context = context;
    }
    /**
     * Only assigns the field. getTheme overwrites it from the database and the setTheme methods
     * apply only the stored value, so a mode must go through SaveTheme to take effect.
     */
    public void changeTheme(int mode){
        this.theme = mode;
    }
    public int getTheme(){
        this.theme = PublicMethods.getSQLVariableInt(context,"user_set","_id","1","data_value");
        return this.theme;
    }
    /**
     * Updates only data_value of row _id 1, stored as an Integer, and leaves data_key unchanged.
     */
    public void SaveTheme(int theme){
        ContentValues values = new ContentValues();
        values.clear();
        values.put("data_value",theme);
        PublicMethods.SQLupdateValues(context,"user_set","_id=1",null,values);
    }
    public void setTheme(){
        int theme = this.getTheme();
        switch (theme){
            case THEME_BLACK:
                context.setTheme(R.style.AppTheme_black);
                break;
            case THEME_BLUE:
                context.setTheme(R.style.AppTheme_blue);
                break;
            case THEME_GREEN:
                context.setTheme(R.style.AppTheme_green);
                break;
            case THEME_PINK:
                context.setTheme(R.style.AppTheme_pink);
                break;
            case THEME_PURPLE:
                context.setTheme(R.style.AppTheme_purple);
                break;
            case THEME_RED:
                context.setTheme(R.style.AppTheme_red);
                break;
            case THEME_YELLOW:
                context.setTheme(R.style.AppTheme_yellow);
                break;
        }
    }
    /**
     * Same mapping as setTheme but with the NoBar style variants.
     */
    public void setTheme_NoBar(){
        int theme = this.getTheme();
        switch (theme){
            case THEME_BLACK:
                context.setTheme(R.style.AppTheme_black_NoBar);
                break;
            case THEME_BLUE:
                context.setTheme(R.style.AppTheme_blue_NoBar);
                break;
            case THEME_GREEN:
                context.setTheme(R.style.AppTheme_green_NoBar);
                break;
            case THEME_PINK:
                context.setTheme(R.style.AppTheme_pink_NoBar);
                break;
            case THEME_PURPLE:
                context.setTheme(R.style.AppTheme_purple_NoBar);
                break;
            case THEME_RED:
                context.setTheme(R.style.AppTheme_red_NoBar);
                break;
            case THEME_YELLOW:
                context.setTheme(R.style.AppTheme_yellow_NoBar);
                break;
        }
    }
}
