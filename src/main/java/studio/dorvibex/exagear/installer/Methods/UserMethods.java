/*
 * Caches one user's profile in a nine-slot array indexed by the USER_ constants, backed by the
 * user_data table through PublicMethods. The array starts as placeholder labels. getUserInfo loads
 * it from the table while the id slot still holds its placeholder, and changUserInfo writes the
 * table and the array together. A user counts as logged in whenever user_data has a row.
 */
package studio.dorvibex.exagear.installer.Methods;

import android.content.ContentValues;
import android.content.Context;

public class UserMethods {
    /**
     * Slot order matches the USER_ constants; getUserInfo tests the placeholder id in slot 3 to
     * tell that the cache is unloaded.
     */
    private String[] user ={"用户名","邮箱","身份","id","muuss","昵称","性别","生日","签名"};
    public static final int USER_NAME = 0;
    public static final int USER_EMAIL = 1;
    public static final int USER_ADMIN  = 2;
    public static final int USER_ID = 3;
    public static final int USER_MUUSS = 4;
    public static final int USER_NICKNAME = 5;
    public static final int USER_GENDER = 6;
    public static final int USER_BIRTHDAY = 7;
    public static final int USER_SIGNATURE = 8;
    private Context mContext;

    public UserMethods(Context context){
        mContext = context;
    }

    /**
     * Ignores the null from getUserInfo, so when logged out it returns whatever the slot holds. An
     * index outside 0 to 8 throws ArrayIndexOutOfBoundsException.
     */
    public String get(int order){
        getUserInfo();
        return this.user[order];
    }

    /**
     * The context argument is unused; the constructor's context is used instead. An admin of "1"
     * becomes the first role label and anything else the second; a null admin throws before
     * anything is written.
     */
    public void changUserInfo(Context context,String username,String email,String admin,String other_ID,String muuss,String nickname,String gender,String birthday,String signature){
        if(admin.equals("1")){
            admin = "管理员";
        }else{
            admin = "用户";
        }
        ContentValues values = new ContentValues();
        values.clear();
        values.put("name",username);
        values.put("muuss",muuss);
        values.put("uid",other_ID);
        values.put("email",email);
        values.put("admin",admin);
        values.put("nickname",nickname);
        values.put("gender",gender);
        values.put("birthday",birthday);
        values.put("signature",signature);
        // Inserts when user_data is empty, otherwise updates the row whose _id is read with no
        // selection, so repeated calls rewrite that row rather than adding rows.
        if(PublicMethods.IfTableIsNull(mContext,"user_data")) {
            PublicMethods.SQLInsertValues(mContext,"user_data",values);
        }else{
            String id = PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"_id");
            PublicMethods.SQLupdateValues(mContext,"user_data","_id ="+ id,null,values);
        }
        user[USER_NAME] = username;
        user[USER_EMAIL] = email;
        user[USER_ADMIN] = admin;
        user[USER_ID] = other_ID;
        user[USER_MUUSS] = muuss;
        user[USER_NICKNAME] = nickname;
        user[USER_GENDER] = gender;
        user[USER_BIRTHDAY] = birthday;
        user[USER_SIGNATURE] = signature;
    }

    public String[] getUserInfo(){
        if(!IsLogin()) {
            return null;
        }
        // the placeholder id means the cache has not been loaded yet
        if(this.user[USER_ID].equals("id")){
            return getUserInfoOnSQL();
        }
        return this.user;
    }

    /**
     * Runs one query per column, fills the shared array and returns that array itself, so changes
     * a caller makes to the result alter the cache.
     */
    public String[] getUserInfoOnSQL(){
        user[USER_NAME]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"name");
        user[USER_EMAIL]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"email");
        user[USER_ADMIN]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"admin");
        user[USER_ID]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"uid");
        user[USER_MUUSS]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"muuss");
        user[USER_NICKNAME]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"nickname");
        user[USER_GENDER]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"gender");
        user[USER_BIRTHDAY]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"birthday");
        user[USER_SIGNATURE]= PublicMethods.getSQLVariableString(mContext,"user_data",null,null,"signature");
        return user;
    }

    public boolean IsLogin(){
        return !PublicMethods.IfTableIsNull(mContext,"user_data");
    }

    /**
     * Resetting the id slot makes the next getUserInfo reload from the table while a row exists;
     * the table itself is untouched.
     */
    public void cleanUserInfo(){
        user[USER_NAME] = "用户名";
        user[USER_EMAIL] = "邮箱";
        user[USER_ADMIN] = "身份";
        user[USER_ID] = "id";
        user[USER_MUUSS] = "muss";
        user[USER_NICKNAME] ="昵称";
        user[USER_GENDER] = "性别";
        user[USER_BIRTHDAY] ="生日";
        user[USER_SIGNATURE] ="签名";
    }


}
