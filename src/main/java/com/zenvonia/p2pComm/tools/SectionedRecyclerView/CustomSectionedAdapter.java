/*
 * Fills a sectioned RecyclerView with recording entries in one of two modes. With a cursor, it
 * reads media records, or alarm records when the type is 3, into three fixed sections by week,
 * counted from a reference date. With a camera and m_bSDCardFile set, it splits the camera's
 * record file list into one section per run of same-day records. initDataContainer sizes the
 * section lists, loadDataForEachSection fills them, and the base class reads counts and items from
 * those lists to lay out headers, items and footers. Each record's tag field holds its edit-mode
 * selection, which the count and delete methods act on.
 */
package com.zenvonia.p2pComm.tools.SectionedRecyclerView;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvonia.BVCAM.R;
import com.zenvonia.p2pComm.CamDevice;
import com.zenvonia.p2pComm.P2PDataRecFileItem;
import com.zenvonia.p2pComm.bean.BeanAlamRec;
import com.zenvonia.p2pComm.bean.BeanMediaRec;
import com.zenvonia.p2pComm.tools.DBCamStore;
import com.zenvonia.p2pComm.tools.DateTimeTools;
import com.zenvonia.p2pComm.tools.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomSectionedAdapter extends SectionedRecyclerViewAdapter<CustomHeaderViewHolder, CustomItemViewHolder, CustomFooterViewHolder> {

    /**
     * When true, sections come from the camera's sdRecFileList, one per day run; when false, from
     * the cursor, always three weekly sections.
     */
    private boolean m_bSDCardFile = false;
    /**
     * Reference date for cursor mode; the week thresholds are counted back from the start of this
     * day.
     */
    private Date m_Date;
    private int mType; // 3: alarm records, otherwise media records
    boolean m_editMode;
    /**
     * One list per section, indexed by section number. It is null until initDataContainer runs,
     * and initDataContainer leaves it as it was in m_bSDCardFile mode when no camera is set.
     */
    List[] m_arrListRec;
    private CamDevice m_Cam;
    private OnItemActionListener m_Listener = null;
    protected Context m_Ctx = null;
    protected Cursor m_cursor = null;
    /**
     * Shown in brackets in every cursor-mode header.
     */
    private String m_sTitle = "";
    /**
     * Screen width handed to each item holder; the single-argument constructor leaves it at 0.
     */
    private int m_nThumbWidth;

    protected int[] colors = {0xfff44336, 0xff2196f3, 0xff009688, 0xff8bc34a, 0xffff9800};


    /**
     * Loading only appends, so the lists are emptied first; without that, rows from the previous
     * cursor would stay beside the new ones. The base index is rebuilt only on a change
     * notification, so the new counts are not seen until the adapter is notified.
     */
    public void updateData(String sTitle, Cursor cursor, Date date){
        m_sTitle = sTitle;
        m_cursor = cursor;
        m_Date = date;

        clearSections();
        loadDataForEachSection();

        if (mType == 3){
        }
    }
    /**
     * Leaves the section lists null. Cursor mode then still reports three sections, each with zero
     * items, so only headers and footers show.
     */
    public CustomSectionedAdapter(Context ctx) {
        m_Ctx = ctx;
    }

    /**
     * Sections are filled right away, so the cursor and date must be ready when this runs.
     */
    public CustomSectionedAdapter(Context ctx, Cursor cursor, Date date, int type) {
        m_Ctx = ctx;
        m_cursor = cursor;
        m_Date = date;
        mType = type;

        m_sTitle = m_Ctx.getString(R.string.str_Title_AllCam);
        Log.i("Recycler", "type:"+ type  + "CustomSectionedAdapter:" +m_sTitle);
        m_nThumbWidth = DisplayUtil.getScreenWidth(m_Ctx);
        initDataContainer();
        loadDataForEachSection();
    }

    /**
     * m_bSDCardFile and m_Cam are set before initDataContainer, because it reads both to decide
     * how many sections to allocate. With the flag set and a null camera, the lists stay null and
     * getSectionCount reports no sections.
     */
    public CustomSectionedAdapter(Context ctx, CamDevice cam, boolean bSDCardFile) {
        this(ctx);
        m_nThumbWidth = DisplayUtil.getScreenWidth(ctx);

        m_bSDCardFile = bSDCardFile;
        m_Cam = cam;

        initDataContainer();

        loadDataForEachSection();
    }

    long m_2WeekTime;
    Bitmap[] m_bmpCache;
    /**
     * initDataContainer allocates fresh lists, so no clear is needed before reloading. In cursor
     * mode, this rebuilds three empty lists and refills them from the current cursor.
     */
    public void setCamera(CamDevice cam) {
        m_Cam = cam;
        initDataContainer();
        loadDataForEachSection();
    }

    /**
     * In m_bSDCardFile mode, the section count is one plus the number of day changes between
     * consecutive non-null records; it must match how loadDataForEachSection splits the same list.
     */
    private void initDataContainer() {
        if (!m_bSDCardFile) {
            m_arrListRec = new List[3];
            for (int i=0;i<m_arrListRec.length;i++)
                m_arrListRec[i] = new ArrayList();
        } else {
            if (m_Cam == null) return;
            Date date = null;
            Date sectionDate = null;
            P2PDataRecFileItem lastRec = null;
            int section = 0;
            Log.i("Recycler", "Adapter.initDataContainer..."  + "m_Cam.m_sdrecFileList.size():" + m_Cam.sdRecFileList.size());
            // count the distinct days, walking the list from its end
            for (int i = m_Cam.sdRecFileList.size() - 1; i >= 0; i--) {
                lastRec = m_Cam.sdRecFileList.get(i);
                if (lastRec != null) {
                    // Only the calendar day matters, so each start time is cut to midnight before
                    // comparing.
                    date = DateTimeTools.createDeviceDate(null, lastRec.RecStart);
                    date = DateTimeTools.getMidnight(date);
                    // The first non-null record opens a section, and each later one whose day
                    // differs from the record before it opens another. A day that comes back after
                    // another day counts again, so days A, A, B, A give three sections.
                    if (section == 0) {
                        section++;
                    } else {
                        if (sectionDate == null) return;
                        if (!DateTimeTools.isSameDay(sectionDate, date))
                            section++;
                    }
                    Log.i("Recycler", "Adapter.initDataContainer...Before..."  + "m_bSDCardFile:" + m_bSDCardFile + ";  dayCount:" + section);
                    sectionDate = date;
                }
            }

            // An empty list, or one holding only nulls, gives a zero-length array.
            m_arrListRec = new List[section];

            Log.i("Recycler", "Adapter.initDataContainer."  + "m_bSDCardFile:" + m_bSDCardFile + ";  m_arrListRec.length:" + m_arrListRec.length);
            for (int i = 0; i < m_arrListRec.length; i++)
                m_arrListRec[i] = new ArrayList();
        }
    }

    /**
     * Keeps the array and so the section count, emptying each list; if nothing was allocated yet,
     * it allocates instead.
     */
    private void clearSections() {
        if (m_arrListRec == null) {
            initDataContainer();
            return;
        }
        for (int i = 0; i < m_arrListRec.length; i++)
            m_arrListRec[i].clear();
    }
    private void loadDataForEachSection() {
        if (!m_bSDCardFile) {
            if (m_cursor == null || ! m_cursor.moveToFirst()) return;
            Log.i("Recycler", "Adapter.loadDataForEachSection."  + "m_bSDCardFile:" + m_bSDCardFile + ";  File list.size:" + m_cursor.getCount());
            BeanMediaRec beanMovieRec;
            BeanAlamRec beanAlamrecRec;
            // Section thresholds are counted back from the start of the reference day: threshold i
            // lies (day - 1) days plus 7·i days before it.
            Date dt = DateTimeTools.getStartOfDay(m_Date);
            long nLastDate = DateTimeTools.toMillis(dt);
            int day = DateTimeTools.getDayOfWeek(dt);

            // The cursor is left past its last row; the next load starts again through
            // moveToFirst.
            while (!m_cursor.isAfterLast()) {
                if (mType == 3){
                    beanAlamrecRec = BeanAlamRec.ReadAlarmRecFromDB(m_cursor);
                    if (beanAlamrecRec != null){
                        long alarmTime= DateTimeTools.toMillis(beanAlamrecRec.getRecDate());
                        for (int i = 0; i< m_arrListRec.length; i++){
                            // Example with day 4: section 0 takes records at or after 3 days
                            // before the reference day's start, and section 1 those at or after 10
                            // days before it. Anything older, however old, falls into the last
                            // section through the else branch. The int products stay below
                            // Integer.MAX_VALUE; the largest, for i = 2, is 1,209,600,000.
                            m_2WeekTime = nLastDate - (day -1)*86400 *1000 - 86400*7*i*1000;
                            if (alarmTime >= m_2WeekTime){
                                m_arrListRec[i].add(beanAlamrecRec);
                                break;
                            }else if (i == m_arrListRec.length -1){
                                    m_arrListRec[i].add(beanAlamrecRec);
                                break;
                            }
                        }
                    }
                }else {
                    // Null beans are skipped; records newer than the reference day also land in
                    // section 0.
                    beanMovieRec = BeanMediaRec.ReadMediaRecFromDB(m_cursor);
                    if (beanMovieRec != null) {
                        long startTime = DateTimeTools.toMillis(beanMovieRec.getRecTime());
                        for (int i = 0; i < m_arrListRec.length; i++) {
                            m_2WeekTime = nLastDate - (day - 1) * 86400 * 1000 - 86400 * 7 * i * 1000;
                            if (startTime >= m_2WeekTime) {
                                m_arrListRec[i].add(beanMovieRec);
                                break;
                            } else if (i == m_arrListRec.length - 1) {
                                m_arrListRec[i].add(beanMovieRec);
                                break;
                            }
                        }
                    }
                }

                m_cursor.moveToNext();
            }
        } else {
            if (m_Cam == null) return;
            if (m_arrListRec == null) return;
            Log.i("Recycler", "Adapter.loadDataForEachSection."  + "m_bSDCardFile:" + m_bSDCardFile + ";  File list.size:" + m_Cam.sdRecFileList.size());
            boolean isToday = false;
            int section = 0, dataIndex = 0;
            // date of the previously handled record
            Date sectionDate = null;
            // Each pass fills one section, resuming at dataIndex, where the previous pass stopped
            // on a day change. Example with days D1, D1, D2, D3: section 0 takes indices 0 and 1
            // and stops at 2. Section 1 starts at 2 and takes it, then stops at 3. Section 2 takes
            // 3.
            for (section = 0; section < m_arrListRec.length; section++) {
                int n;
                if (dataIndex == 0)
                    n = 0;
                else {
                    // When resuming mid-list, isToday is set so that the record at dataIndex is
                    // accepted as this section's first record instead of ending the pass at once.
                    // That record's day differs from the sectionDate left by the previous pass.
                    n = dataIndex;
                    isToday = true;
                }

                int i = n;
                do {
                    P2PDataRecFileItem lastRec = m_Cam.sdRecFileList.get(i);
                    if (lastRec != null) {
                        Date date = DateTimeTools.createDeviceDate(null, lastRec.RecStart);
                        date = DateTimeTools.getMidnight(date);
                        // The first non-null record always starts section 0, because there is no
                        // earlier date to compare it with.
                        if (sectionDate == null) {
                            m_arrListRec[section].add(lastRec);
                        } else if (DateTimeTools.isSameDay(date, sectionDate)) {
                            m_arrListRec[section].add(lastRec);
                        } else {
                            // A day change ends the section unless it falls on the pass's first
                            // record; the index is kept so the next section starts there.
                            if (!isToday) {
                                dataIndex = i;
                                break;
                            }
                            m_arrListRec[section].add(lastRec);
                            isToday = false;
                        }
                        sectionDate = date;
                    }
                    i++;
                } while (i < m_Cam.sdRecFileList.size());
            }
        }
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        m_Listener = listener;
    }

    /**
     * @param section
     * @param relativePosition the position inside the section, starting with 0
     * @return The item related to the specified position.
     */
    public Object getItem(int section, int relativePosition) {
        int realPosition = relativePosition;

        if (m_arrListRec == null)
            return null;

        // Cursor mode bounds sections to the fixed three.
        if (!m_bSDCardFile) {
            if (section < 0 || section >= 3) return null;
            if (realPosition < 0 || realPosition >= m_arrListRec[section].size()) return null;
        }
        else {
            // m_bSDCardFile mode also returns null when no camera is set.
            if (m_Cam == null || realPosition < 0 || section < 0 || section >= m_arrListRec.length || realPosition >= m_arrListRec[section].size()) return null;
        }

        return m_arrListRec[section].get(realPosition);
    }

    /**
     * Returns the section's own list object, or null for an out-of-range section.
     */
    public List getSectionList(int section) {
        if (m_arrListRec == null) return null;
        // Only allocated sections are reachable.
        if (section < 0 || section >= m_arrListRec.length) return null;
        return m_arrListRec[section];
    }

    @Override
    public int getSectionItemCount(int section) {
        if (m_arrListRec == null) return 0;
        if (section < 0 || section >= m_arrListRec.length) return 0;
        return m_arrListRec[section].size();
    }

    @Override
    public int getSectionCount() {
        // Cursor mode reports three sections even before any list exists; getSectionItemCount then
        // gives zero for each.
        if (!m_bSDCardFile) return 3;
        if (m_Cam == null || m_arrListRec == null) return 0;
        return m_arrListRec.length;
    }

    @Override
    protected boolean hasFooter(int section) {
        // Every section gets a footer row, which bindFooter leaves empty.
        return true;
    }

    protected LayoutInflater getInflater() {
        return LayoutInflater.from(m_Ctx);
    }

    @Override
    protected CustomHeaderViewHolder createHeaderViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = getInflater().inflate(R.layout.lay_sectioned_recyclervier_header, parent, false);
        return new CustomHeaderViewHolder(m_Ctx, view, m_bSDCardFile, mType);
    }

    @Override
    protected CustomFooterViewHolder createFooterViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = getInflater().inflate(R.layout.lay_sectioned_recyclerview_footer, parent, false);
        return new CustomFooterViewHolder(view);
    }

    @Override
    protected CustomItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view;
        CustomItemViewHolder holder;

        if (mType != 3) {
            view = getInflater().inflate(R.layout.lay_sectioned_recyclerview_item, parent, false);
            holder = new CustomItemViewHolder(m_Ctx, view, m_nThumbWidth, m_bSDCardFile, m_Cam,  mType, null);
            // The handlers read section and position from the view's tag at click time rather than
            // capturing them here, because a holder is reused for other rows and bindItem rewrites
            // the tag on each bind.
            final CustomItemViewHolder itemHolder = holder;
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_Listener != null) {
                        final CustomSectionedAdapter.ItemTag itemTag = (CustomSectionedAdapter.ItemTag)itemHolder.imageView.getTag();
                        m_Listener.onItemClick(v, itemTag.section, itemTag.position);
                    }
                }
            });
            holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (m_Listener != null) {
                        final CustomSectionedAdapter.ItemTag itemTag = (CustomSectionedAdapter.ItemTag)itemHolder.moreIcon.getTag();
                        m_Listener.onItemImageClick(v, itemTag.section, itemTag.position);
                    }
                }
            });

        }
        else {
            view = getInflater().inflate(R.layout.lay_sectioned_recyclerview_item_alarm, parent, false);
            if (m_bmpCache != null) {
                Log.i("Recycler", "Adapter...onCreateItemViewHolder..."  + "m_bmpCache.length:" + m_bmpCache.length);
            }
            // Alarm holders receive the adapter itself.
            holder = new CustomItemViewHolder(m_Ctx, view, m_nThumbWidth, m_bSDCardFile, m_Cam,   mType, CustomSectionedAdapter.this);
            final CustomItemViewHolder itemHolder = holder;
            holder.alarmContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(m_Listener != null)
                    {
                        // Alarm tags are stored under the alarm_image_tag id key, not the view's
                        // plain tag.
                        final CustomSectionedAdapter.ItemTag itemTag = (CustomSectionedAdapter.ItemTag)itemHolder.alarmContainer.getTag(R.id.alarm_image_tag);
                        m_Listener.onItemLongClick(v, itemTag.section, itemTag.position);
                    }
                    return true;
                }
            });

            holder.alarmContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(m_Listener != null)
                    {
                        final CustomSectionedAdapter.ItemTag itemTag = (CustomSectionedAdapter.ItemTag)itemHolder.alarmContainer.getTag(R.id.alarm_image_tag);
                        BeanAlamRec beanAlamRec = (BeanAlamRec) getItem(itemTag.section, itemTag.position);
                        // A click on an alarm entry without an image is ignored, while a
                        // long-click is passed on regardless.
                        if(beanAlamRec != null && beanAlamRec.isHaveAlarmImage())
                        {
                            m_Listener.onItemClick(v, itemTag.section, itemTag.position);
                        }
                    }
                }
            });


        }


        return holder;
    }

    @Override
    protected void bindHeader(CustomHeaderViewHolder holder, int section) {
        // In cursor mode, section 0 reads this week, section 1 last week, and section 2 shows only
        // the bracketed title. In m_bSDCardFile mode, each header shows the day of the section's
        // first record and the camera's name; an empty section gets an empty title.
        String sPreText="";
        if (!m_bSDCardFile)
        {
            sPreText =String.format("[%s]", m_sTitle);

            if(section == 0)
                sPreText = m_Ctx.getString(R.string.str_Title_ThisWeek) + '\t' + sPreText;
            else if (section == 1)
                sPreText = m_Ctx.getString(R.string.str_Title_LastWeek) + '\t' + sPreText;
        }else {
            if (m_arrListRec == null || m_Cam == null)return;
            if (section < 0 || section >= m_arrListRec.length) return;

            P2PDataRecFileItem lastRec = (P2PDataRecFileItem) getItem(section, 0);
            Date date;
            if (lastRec != null) {
                date = DateTimeTools.createDeviceDate(null, lastRec.RecStart);
                date = DateTimeTools.getMidnight(date);

                sPreText = String.format("%s\t[%s]", DateTimeTools.formatDateDefault(date),m_Cam.getName());
            }
        }
        holder.setTitle(sPreText);
    }

    @Override
    protected void bindFooter(CustomFooterViewHolder holder, int section) {
    }

    @Override
    protected void bindItem(CustomItemViewHolder holder, int section, int position) {
        Log.i("Recycler", "Adapter...onBindItemViewHolder section:" + section + "; position:" + position);
        if (mType != 3) {
            // Fresh tags on each bind keep the click handlers pointing at the row this holder now
            // shows.
            holder.imageView.setTag(new CustomSectionedAdapter.ItemTag(section, position));
            holder.moreIcon.setTag(new CustomSectionedAdapter.ItemTag(section, position));
            holder.render2(m_arrListRec[section].get(position), m_editMode);
        }else {
            holder.alarmContainer.setTag(R.id.alarm_image_tag, new CustomSectionedAdapter.ItemTag(section, position));
            holder.renderAlarm(m_arrListRec[section].get(position),section,position);
        }

    }

    public boolean isEditMode() {
        return m_editMode;
    }

    /**
     * Leaving edit mode resets every selection tag, while entering it keeps them; no redraw is
     * requested here.
     */
    public void setChecked(Boolean enable){
        if(enable != m_editMode)
        {
            m_editMode = enable;
            if (!m_editMode) clearSelection();
        }
    }

    /**
     * Selection is stored in each record's tag field, with 0 meaning unselected.
     */
    public void clearSelection() {
        BeanMediaRec beanMovieRec;
        P2PDataRecFileItem lastRec;
        for (int i = 0; i < m_arrListRec.length; i++) {
            for (int j = 0; j < m_arrListRec[i].size(); j++) {
                if (!m_bSDCardFile) {
                    beanMovieRec = (BeanMediaRec) m_arrListRec[i].get(j);
                    if (beanMovieRec != null) beanMovieRec.tag = 0;
                } else {
                    lastRec = (P2PDataRecFileItem) m_arrListRec[i].get(j);
                    if (lastRec != null) lastRec.tag = 0;
                }
            }
        }
    }

    /**
     * Returns -1 in cursor mode or before any list exists; otherwise, the number of records whose
     * tag is above zero.
     */
    public int countSelected() {
        P2PDataRecFileItem lastRec;
        int selected = 0;

        if (!m_bSDCardFile || m_arrListRec == null) return -1;
        for (int i = 0; i < m_arrListRec.length; i++) {
            for (int j = 0; j < m_arrListRec[i].size(); j++) {
                lastRec = (P2PDataRecFileItem) m_arrListRec[i].get(j);
                if (lastRec != null) {
                    if (lastRec.tag > 0) selected++;
                }
            }
        }
        return selected;
    }

    /**
     * Asks the given camera to delete the file at the record's path and returns the camera's
     * result; the record stays in its section list.
     */
    public boolean deleteItem(CamDevice cam, int section, int position) {
        if (cam == null)return false;
        if (m_arrListRec == null) return false;
        if ((section < 0 || section >= m_arrListRec.length)
                || (position < 0 || position >= m_arrListRec[section].size())) return false;

        P2PDataRecFileItem lastRec = (P2PDataRecFileItem) m_arrListRec[section].get(position);
        if (lastRec == null) return false;
        return cam.deleteRecFile(lastRec.NamePath);
    }

    /**
     * Records with an MDID of 0 are left alone. For others, both the database row and the file on
     * disk are removed; the in-memory list is not changed and no listener is told.
     */
    public void deleteMedia(int section, int position) {
        if (m_arrListRec == null) return;
        if ((section < 0 || section >= m_arrListRec.length)
                || (position < 0 || position >= m_arrListRec[section].size())) return;

        DBCamStore store = DBCamStore.getInstance(m_Ctx);
        BeanMediaRec beanMovieRec = (BeanMediaRec) m_arrListRec[section].get(position);
        if (beanMovieRec.getMDID() != 0) {
            store.deleteMediaRec(beanMovieRec.getMDID());
            File file = new File(beanMovieRec.getMediaPath());
            if (file.exists()) file.delete();
        }
    }

    public void deleteAllMedia() {
        if (m_arrListRec == null) return;
        DBCamStore store = DBCamStore.getInstance(m_Ctx);
        BeanMediaRec beanMovieRec;
        // Walks the three cursor-mode sections and then tells the listener once.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < m_arrListRec[i].size(); j++) {
                beanMovieRec = (BeanMediaRec) m_arrListRec[i].get(j);
                if (beanMovieRec.getMDID() != 0) {
                    store.deleteMediaRec(beanMovieRec.getMDID());
                    File file = new File(beanMovieRec.getMediaPath());
                    if (file.exists()) file.delete();
                }
            }
        }
        if (m_Listener != null) m_Listener.onDataChanged();
    }

    /**
     * Acts only in edit mode. Cursor mode removes tagged records with a nonzero MDID from the
     * store and from disk. m_bSDCardFile mode asks the camera to delete each tagged file, but only
     * if it allows deletion; with no camera or no permission, it returns before the listener is
     * told.
     */
    public void deleteSelected(CamDevice cam) {
        BeanMediaRec beanMovieRec;
        P2PDataRecFileItem lastRec;

        if (m_arrListRec == null || !m_editMode) return;
        if (!m_bSDCardFile) {
            DBCamStore store = DBCamStore.getInstance(m_Ctx);
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < m_arrListRec[i].size(); j++) {
                    beanMovieRec = (BeanMediaRec) m_arrListRec[i].get(j);
                    if (beanMovieRec.getMDID() != 0 && beanMovieRec.tag > 0) {
                        store.deleteMediaRec(beanMovieRec.getMDID());
                        File file = new File(beanMovieRec.getMediaPath());
                        if (file.exists()) file.delete();
                    }
                }
            }
        } else {
            if (cam == null) return;
            if (!cam.canDeleteRecFiles()) return;
            for (int i = 0; i < m_arrListRec.length; i++) {
                for (int j = 0; j < m_arrListRec[i].size(); j++) {
                    lastRec = (P2PDataRecFileItem) m_arrListRec[i].get(j);
                    if (lastRec != null) {
                        if (lastRec.tag > 0) cam.deleteRecFile(lastRec.NamePath);
                    }
                }
            }
        }
        if (m_Listener != null) m_Listener.onDataChanged();
    }

    /**
     * Flips a record's tag between 0 and 1 while in edit mode; cursor-mode records without an MDID
     * cannot be selected. notifyDataSetChanged redraws the rows and also makes the base class
     * rebuild its index.
     */
    public void toggleSelection(View v, int section, int position) {
        if (m_arrListRec == null || !m_editMode) return;
        BeanMediaRec beanMovieRec;
        P2PDataRecFileItem lastRec;

        if (!m_bSDCardFile) {
            if ((section < 0 || section >= 3) || (position < 0 || position >= m_arrListRec[section].size())) return;
            beanMovieRec = (BeanMediaRec) m_arrListRec[section].get(position);
            if (beanMovieRec.getMDID() == 0) return;
            if (beanMovieRec.tag == 0) beanMovieRec.tag = 1;
            else beanMovieRec.tag = 0;
            notifyDataSetChanged();
        } else {
            if ((section < 0 || section >= m_arrListRec.length) || (position < 0 || position >= m_arrListRec[section].size())) return;
            lastRec = (P2PDataRecFileItem) m_arrListRec[section].get(position);
            if (lastRec == null) return;
            if (lastRec.tag == 0) lastRec.tag = 1;
            else lastRec.tag = 0;
            notifyDataSetChanged();
        }
    }

    /**
     * Listener that is attached to each item.
     */
    public interface OnItemActionListener {
        public void onItemClick(View v, int section, int position);
        public void onItemLongClick(View v, int section, int position);
        public void onItemImageClick(View v, int section, int position);
        public void onDataChanged();
    }

    /**
     * Section and in-section position captured at bind time and stored on a view for its click
     * handlers.
     */
    class ItemTag {
        int section;
        int position;

        ItemTag(int section, int position) {
            this.section = section;
            this.position = position;
        }
    }
}
