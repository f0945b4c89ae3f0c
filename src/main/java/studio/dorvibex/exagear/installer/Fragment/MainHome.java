/*
 * Fragment that shows device facts (OS release, API level, total RAM, free and total data storage)
 * and the versions of four packages stored in a table held by ExagearMethods. onViewCreated fills
 * the device fields once and shows the versions via setExagearInfo. onNeedReLoadExagearInfo
 * queries the current package names, writes them into the table and sets a flag so that onResume
 * redisplays the versions. The inflated view is cached and reused when the view is recreated.
 */
package studio.dorvibex.exagear.installer.Fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.FileReader;

import studio.dorvibex.exagear.installer.Methods.ExagearMethods;
import studio.dorvibex.exagear.installer.R;

public class MainHome extends Fragment {
    private boolean NeedReLoadExagearInfo=false;
    private View contentView;
    private ExagearMethods mExagearMethods;
    /**
     * Static factory; returns a fresh fragment with no arguments.
     */
    public static MainHome Instance(){
        return new MainHome();
    }

    public interface OnButtonClickListener{
        void onActivityCreated();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cached view may still be attached to the previous container, and a View that has a
        // parent cannot be added again, so it is detached first and reused instead of being
        // inflated again.
        if (contentView != null){
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null){
            parent.removeView(contentView);
        }
        }else{
            contentView = inflater.inflate(R.layout.main_fragment_home,container,false);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView)requireView().findViewById(R.id.home_model)).setText(Build.VERSION.RELEASE);
        ((TextView)requireView().findViewById(R.id.home_api)).setText(String.valueOf(Build.VERSION.SDK_INT));
        ((TextView)requireView().findViewById(R.id.home_RAMSize)).setText(getRAMSize());
        ((TextView)requireView().findViewById(R.id.home_availableROM)).setText(getROMSize());
        // Must be created before setExagearInfo, which reads through it.
        mExagearMethods = new ExagearMethods(requireView().getContext());
        setExagearInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set only by onNeedReLoadExagearInfo and never cleared, so once set, every later resume
        // re-reads the table.
        if ( NeedReLoadExagearInfo ) {
            setExagearInfo();
        }
    }

    private String getROMSize(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long blockSize = stat.getBlockSize();
        // Bytes are converted to GiB in float and rounded up: 12,000,000 available blocks of 4096
        // bytes give 49,152,000,000 bytes, about 45.78, shown as 46.
        int AvailableROMSize = (int)Math.ceil(stat.getAvailableBlocks()*blockSize/1024f/1024f/1024f);
        int ROMSize = (int)Math.ceil(stat.getBlockCount()*blockSize/1024f/1024f/1024f);
        return AvailableROMSize+"GB/"+ROMSize+"GB";
    }

    private String getRAMSize(){
        String Lstr=null;
        int RAMSize=0;
        try {
            // First line of /proc/meminfo is "MemTotal: <kB> kB"
            BufferedReader localBufferedReader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            // Takes the second whitespace-separated token, the kB figure; any failure opening or
            // reading the file leaves Lstr null and the result "0GB".
            Lstr = localBufferedReader.readLine().split("\\s+")[1];
            localBufferedReader.close();
        } catch (Exception e) {e.printStackTrace();}
        if ( Lstr != null ) {
            // kB to GB, rounded up: 3915628 kB is about 3.73, giving 4.
            RAMSize=(int) Math.ceil(Float.parseFloat(Lstr)/1024f/1024f);
        }
        return RAMSize+"GB";
    }

    public void onNeedReLoadExagearInfo(){
        // Creating the helper here needs the fragment's view; requireView throws if there is none.
        if ( mExagearMethods == null ) {
            mExagearMethods = new ExagearMethods(requireView().getContext());
        }
        String crv5=mExagearMethods.getCRV5Name();
        String ed=mExagearMethods.getEDName();
        String et=mExagearMethods.getETName();
        String ex=mExagearMethods.getEXName();
        // Rows 1 to 4 take a boolean and rows 5 to 8 a string for the same four names. A null name
        // writes false and "0", an empty name leaves both rows unchanged, and any other name
        // writes true and the trimmed name.
        if ( crv5 == null ) {
            mExagearMethods.updateExagearTableById("_id=1", false);
            mExagearMethods.updateExagearTableById("_id=5", "0");
        }else if ( !crv5.isEmpty() ) {
            mExagearMethods.updateExagearTableById("_id=1", true);
            mExagearMethods.updateExagearTableById("_id=5", crv5.trim());
        }

        if ( ed == null ) {
            mExagearMethods.updateExagearTableById("_id=2", false);
            mExagearMethods.updateExagearTableById("_id=6", "0");
        }else if ( !ed.isEmpty() ) {
            mExagearMethods.updateExagearTableById("_id=2", true);
            mExagearMethods.updateExagearTableById("_id=6", ed.trim());
        }

        if ( et == null ) {
            mExagearMethods.updateExagearTableById("_id=3", false);
            mExagearMethods.updateExagearTableById("_id=7", "0");
        } else if ( !et.isEmpty() ) {
            mExagearMethods.updateExagearTableById("_id=3", true);
            mExagearMethods.updateExagearTableById("_id=7", et.trim());
        }

        if ( ex == null ) {
            mExagearMethods.updateExagearTableById("_id=4", false);
            mExagearMethods.updateExagearTableById("_id=8", "0");
        }else if ( !ex.isEmpty() ) {
            mExagearMethods.updateExagearTableById("_id=4", true);
            mExagearMethods.updateExagearTableById("_id=8", ex.trim());
        }
        // The table is updated now, but the screen only changes on the next onResume.
        NeedReLoadExagearInfo=true;
    }

    private void setExagearInfo() {
        String crv5v = mExagearMethods.getExagearTableToString("CRV5_version");
        String edv = mExagearMethods.getExagearTableToString("ED_version");
        String etv = mExagearMethods.getExagearTableToString("ET_version");
        String exv = mExagearMethods.getExagearTableToString("EX_version");
        TextView crv5 = requireView().findViewById(R.id.home_exagear_crv5);
        TextView ed = requireView().findViewById(R.id.home_exagear_ed);
        TextView et = requireView().findViewById(R.id.home_exagear_et);
        TextView ex = requireView().findViewById(R.id.home_exagear_ex);
        // A version of "0" means not installed. For null, empty or "0", the TextView shows the
        // layout's "not installed" text again.
        if (( crv5v != null ) && (!crv5v.equals("")) && (!crv5v.equals("0"))) {
            // Example: a stored "3.0" shows as "V3.0".
            crv5.setText("V" + crv5v);
        } else {
            crv5.setText("CRV5 未安装");
        }
        if (( edv != null ) && (!edv.equals("")) && (!edv.equals("0"))) {
            ed.setText("V" + edv);
        } else {
            ed.setText("ED 未安装");
        }
        if (( etv != null ) && (!etv.equals("")) && (!etv.equals("0"))) {
            et.setText("V" + etv);
        } else {
            et.setText("ET 未安装");
        }
        if (( exv != null ) && (!exv.equals("")) && (!exv.equals("0"))) {
            ex.setText("V" + exv);
        } else {
            ex.setText("EX 未安装");
        }
    }
}
