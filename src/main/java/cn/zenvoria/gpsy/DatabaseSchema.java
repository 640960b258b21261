/*
 * Builds and migrates the local SQLite schema for a restaurant ordering and cash-register app:
 * seating tables, menu classes and dishes, dish remarks, shop settings, members and card
 * transactions, check-ins, ordered and settled dish lists, takeaway and delivery records, table
 * moves and service calls. createTables drops and recreates every table one after another, then
 * seeds demo rows, including the single TBSystemConfig row whose version column upgradeDatabase
 * reads. upgradeDatabase uses checkColumnExists to decide whether two TBMenuList columns still
 * need adding for two listed versions, then stamps the running app version. The class keeps no
 * state; both public methods act only on the database passed in.
 */
package cn.zenvoria.gpsy;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Has no fields, so one instance can serve any number of databases; every method reads and writes
 * only through its SQLiteDatabase argument.
 */
public class DatabaseSchema {
    /**
     * Reports whether columnName appears anywhere in the CREATE text of tableName. This is a
     * LIKE substring match, so a column whose name contains columnName also counts. SQLite LIKE
     * ignores ASCII case, and % or _ in columnName act as wildcards.
     */
    private boolean checkColumnExists(SQLiteDatabase db,
                                      String tableName,
                                      String columnName) {
        // Stays false unless the query succeeds and returns at least one row, so an error and a
        // miss give the same answer.
        boolean result = false;
        Cursor cursor = null;
        try{
            // Looks for the column name in the table's CREATE statement
            cursor = db.rawQuery(
                    "select * from sqlite_master where name = ? and sql like ?",
                    new String[]{tableName, "%" + columnName + "%"});
            // A table name absent from sqlite_master yields zero rows, so moveToFirst returns
            // false and the method reports the column as missing rather than failing.
            result = (null != cursor && cursor.moveToFirst());
        }catch (Exception ex){
            // The exception is logged and swallowed, leaving result false. In upgradeDatabase a
            // false result leads straight to ALTER TABLE being attempted.
            Log.e("Constraints", "checkColumnExists..." + ex.getMessage());
        } finally{
            // cursor is still null when rawQuery itself threw, hence the null check before
            // closing.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Works through each table in turn: drop, create, then optional seed rows. Calling it on an
     * existing database discards all rows in these tables. Each statement gets its own execSQL
     * call because execSQL runs one statement at a time. No transaction is opened here, so a
     * failure partway leaves earlier tables rebuilt and later ones as they were, unless the caller
     * wraps the call in one.
     */
    public void createTables(SQLiteDatabase db) {
        String sql;

        // IF EXISTS lets the same sequence run on both a fresh database and one that already has
        // the table.
        sql = "DROP TABLE IF EXISTS TBTableList";
        db.execSQL(sql);

        // Seating tables keyed by a text TableID. COLLATE NOCASE makes comparisons on that column
        // ignore ASCII case.
        sql = "CREATE TABLE \"TBTableList\" (\n" +
                "  \"TableID\" varchar(4) NOT NULL COLLATE NOCASE,\n" +
                "  \"TableName\" nvarchar(50) COLLATE NOCASE,\n" +
                "  \"AreaID\" integer,\n" +
                "  \"TableState\" integer,\n" +
                "  \"TableType\" integer,\n" +
                "  \"InputID\" char(12) COLLATE NOCASE,\n" +
                "  \"BookingID\" char(12) COLLATE NOCASE,\n" +
                "  \"Amount\" numeric DEFAULT 0,\n" +
                "  \"Deposit\" numeric,\n" +
                "  \"CheckInTime\" datetime,\n" +
                "  \"UserID\" char(4) COLLATE NOCASE,\n" +
                "  \"OrderID\" integer,\n" +
                "  PRIMARY KEY (\"TableID\")\n" +
                ");";

        db.execSQL(sql);

        // Twelve values fill the twelve columns by position. TableID is written as the number 101,
        // but a varchar column has TEXT affinity, so SQLite stores the text '101'. Rows 101 to 104
        // share AreaID 7 and TableType 1.
        sql = "INSERT INTO TBTableList VALUES (101, '快餐1',  7, 1, 1, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (102, '快餐2',  7, 1, 1, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (103, '快餐3', 7, 1, 1, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (104, '快餐4',  7, 1, 1, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);

        // Rows 201 to 204 differ from the first four only in AreaID 8 and TableType 0. All eight
        // start with TableState 1, empty InputID and BookingID, and zero Amount and Deposit.
        sql = "INSERT INTO TBTableList VALUES (201, '正餐1', 8, 1, 0, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (202, '正餐2', 8, 1, 0, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (203, '正餐3', 8, 1, 0, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);
        sql = "INSERT INTO TBTableList VALUES (204, '正餐4', 8, 1, 0, '', '', 0, 0, '1900-01-01 00:00:00', 0, 1)";
        db.execSQL(sql);



        sql = "DROP TABLE IF EXISTS TBMenuClass";
        db.execSQL(sql);

        // ClassID uses AUTOINCREMENT, so classes added later get an id above the largest ever
        // used, which is 8 after the seed rows below.
        sql = "CREATE TABLE \"TBMenuClass\" (\n" +
                "  \"ClassID\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "  \"ClassName\" TEXT(30),\n" +
                "  \"ParentID\" INTEGER,\n" +
                "  \"Flag\" INTEGER,\n" +
                "  \"OrderID\" INTEGER,\n" +
                "  \"UseYn\" INTEGER\n," +
                "  \"PrintNM\" nvarchar(50),\n" +
                "  \"PrintAdd\" varchar(150)\n" +
                ")";
        db.execSQL(sql);

        // ClassIDs 4 to 7 are given explicitly because the dishes below refer to them through
        // their fourth field. Eight values fill the eight columns, with UseYn 0 and empty print
        // fields in every row.
        sql = "INSERT INTO \"TBMenuClass\" VALUES (4, '炒菜类',  3, 1, 1, 0,'','')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBMenuClass\" VALUES (5, '凉菜类', 4, 1, 1, 0,'','')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBMenuClass\" VALUES (6, '主食类',  5, 1, 3, 0,'','')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBMenuClass\" VALUES (7, '酒水类',  6, 1, 4, 0,'','')";
        db.execSQL(sql);


        sql = "DROP TABLE IF EXISTS TBMenuList";
        db.execSQL(sql);
        // Dishes keyed by a text MenuID. ClassID links to TBMenuClass, and UnitName is declared
        // INTEGER but is filled with a unit name.
        sql = "CREATE TABLE \"TBMenuList\" (\n" +
                "  \"MenuID\" varchar(50) NOT NULL,\n" +
                "  \"MenuName\" nvarchar(30),\n" +
                "  \"QueryID\" varchar(20),\n" +
                "  \"ClassID\" INTEGER,\n" +
                "  \"UnitName\" INTEGER,\n" +
                "  \"SPrice\" numeric,\n" +
                "  \"MPrice\" numeric,\n" +
                "  \"OrderID\" INTEGER,\n" +
                "  \"RemarkName\" varchar(200),\n" +
                "  \"IsHotMenu\" INTEGER,\n" +
                "  \"IsBixuan\" INTEGER,\n" +
                "  PRIMARY KEY (\"MenuID\")\n" +
                ")";
        db.execSQL(sql);

        // Six fields per dish: id, name, query code, class id, unit, price
        String[] menulist = new String[] {
            "10011", "炒干明太鱼 ", "CGMTY", "4", "盘", "35.0",
            "10021", "干煸鱿鱼 ", "G**Y", "4", "盘", "30.0",
            "10031", "火辣鸡爪 ", "HLJZ", "4", "盘", "36.0",
            "10041", "金沙地瓜 ", "JSDG", "4", "盘", "25.0",
            "20011", "拌板筋 ", "BBJ", "5", "盘", "28.0",
            "20021", "拌栗糕 ", "BLG", "5", "盘", "25.0",
            "30011", "海鲜盖饭 ", "HXGF", "6", "盘", "22.0",
            "30021", "韩式炒饭 ", "HSCF", "6", "盘", "20.0",
            "40011", "啤酒 ", "PJ", "7", "盘", "5.0",
            "40021", "白酒 ", "BJ", "7", "盘", "50.0"
        };

        // Integer division turns the 60 entries into 10 rows. A trailing group shorter than six
        // entries would be skipped, so entries must be added six at a time. For example, i = 2
        // reads indices 12 to 17 and inserts dish 10031.
        for(int i=0; i<menulist.length/6; i++) {
            sql = "INSERT INTO TBMenuList VALUES ('";
            // Each entry is put between single quotes as it stands, so an entry must not contain a
            // single quote.
            sql += menulist[i*6+0];
            sql += "', '";
            sql += menulist[i*6+1];
            sql += "', '";
            sql += menulist[i*6+2];
            sql += "', '";
            sql += menulist[i*6+3];
            sql += "', '";
            sql += menulist[i*6+4];
            sql += "', '";
            // The price at index 5 is written twice, so SPrice and MPrice start equal. For dish
            // 10011, both are 35.0.
            sql += menulist[i*6+5];
            sql += "','";
            sql += menulist[i*6+5];
            sql += "', '";
            // The last four fixed values fill OrderID 1, an empty RemarkName, IsHotMenu 0 and
            // IsBixuan 0, making 11 values for the 11 columns. Quoted numbers are converted by the
            // numeric and INTEGER column affinities. A unit name in UnitName stays text because it
            // is not numeric. The trailing space in each dish name is stored as written.
            sql += "1";
            sql += "', '";
            sql += "";
            sql += "', '";
            sql += "0";
            sql += "', '";
            sql += "0";
            sql += "')";
            db.execSQL(sql);
        }

        sql = "DROP TABLE IF EXISTS TBRemark";
        db.execSQL(sql);
        // Free-text remarks with a short QueryID code. RemarkType splits them into groups.
        sql = "CREATE TABLE \"TBRemark\" (\n" +
                "  \"RemarkID\" integer NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "  \"RemarkType\" integer,\n" +
                "  \"RemarkName\" nvarchar(30) COLLATE NOCASE,\n" +
                "  \"QueryID\" char(4) COLLATE NOCASE\n" +
                ")";

        db.execSQL(sql);
        // Rows 1 to 4 carry RemarkType 0 and rows 5 to 8 carry RemarkType 1. The ids are explicit,
        // so the next AUTOINCREMENT id is 9.
        sql = "INSERT INTO \"TBRemark\" VALUES (1, 0, '淡一点',  'DYD')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (2, 0, '咸一点',  'XYD')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (3, 0, '不辣的',  'BLD')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (4, 0, '辣一点',  'LYD')";
        db.execSQL(sql);

        sql = "INSERT INTO \"TBRemark\" VALUES (5, 1, '点餐错误',  'DDCW')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (6, 1, '上菜太慢',  'SCTM')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (7, 1, '不好吃', 'BHC')";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBRemark\" VALUES (8, 1, '没吃完',  'MCW')";
        db.execSQL(sql);



        sql = "DROP TABLE IF EXISTS TBSystemConfig";
        db.execSQL(sql);
        // Shop-wide settings held in a single row. The last column, version, drives
        // upgradeDatabase.
        sql = "CREATE TABLE \"TBSystemConfig\" (\n" +
                "  \"ShopID\" varchar(50) COLLATE NOCASE, " +
                " \"ShopPW\" varchar(50) COLLATE NOCASE, " +
                " \"ShopName\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"Address\" nvarchar(50) COLLATE NOCASE,\n" +
                "  \"Guanggao\" nvarchar(50) COLLATE NOCASE, " +
                " \"ServerIP\" varchar(50) COLLATE NOCASE, " +
                " \"ServerUrl\" varchar(200) COLLATE NOCASE, " +
                " \"UserID\" varchar(20) COLLATE NOCASE, " +
                " \"UserPW\" varchar(20) COLLATE NOCASE,\n" +
                "  \"UserName\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"gubum\" integer DEFAULT 0,\n" +
                "  \"checkout\" integer DEFAULT 0,\n" +
                "  \"StockSale\" integer DEFAULT 0,\n" +
                "  \"Login_Gubum\" integer DEFAULT 0,\n" +
                "  \"System_Date\" integer DEFAULT 0,\n" +
                "  \"systemTP\" integer DEFAULT 0,\n" +
                "  \"diancanTP\" integer DEFAULT 0,\n" +
                "  \"yingyeYN\" integer DEFAULT 0\n," +
                "  \"ISCHAIN\" integer DEFAULT 0\n," +
                "  \"JezhangQrCode\" integer DEFAULT 0\n," +
                "  \"PrintNM\" nvarchar(50),\n" +
                "  \"PrintAdd\" varchar(150),\n" +
                "  \"PrintCnt\" integer DEFAULT 0\n," +
                "\"WebOrder\" integer DEFAULT 0," +
                "\n  \"version\" varchar(10))";

        db.execSQL(sql);

        sql = "INSERT INTO \"TBSystemConfig\" VALUES ('10000000000','SHOP_PASSWORD_PLACEHOLDER', '示例演示餐厅', '示例软件 0000-0000000', '欢迎使用示例收银系统', '192.168.1.88', 'pos.example', '0000','0000', '管理员','0','0',1,0,'2050-12-30',0,0,0,0,0,'','',0,1,'1.0.0.0')";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBMenuCompose";
        db.execSQL(sql);
        // Has no primary key, so the same MenuID and SubMenuID pair can be stored more than once.
        sql = "CREATE TABLE \"TBMenuCompose\" (\n" +
                "  \"MenuID\" varchar(50),\n" +
                "  \"SubMenuID\" varchar(50),\n" +
                "  \"Nums\" numeric\n" +
                ")";

        db.execSQL(sql);


        sql = "DROP TABLE IF EXISTS TBUnit";
        db.execSQL(sql);
        // Unit lookup with an explicit integer key. An integer primary key acts as the rowid, and
        // it has no AUTOINCREMENT.
        sql = "CREATE TABLE TBUnit (UnitID integer NOT NULL PRIMARY KEY," +
                                    "UnitName nvarchar(20))";
        db.execSQL(sql);

        // Seeds UnitID 1 to 5. TBMenuList stores the unit name text rather than one of these ids.
        sql = "INSERT INTO TBUnit VALUES (1, '盘')";
        db.execSQL(sql);
        sql = "INSERT INTO TBUnit VALUES (2, '瓶')";
        db.execSQL(sql);
        sql = "INSERT INTO TBUnit VALUES (3, '碗')";
        db.execSQL(sql);
        sql = "INSERT INTO TBUnit VALUES (4, '袋')";
        db.execSQL(sql);
        sql = "INSERT INTO TBUnit VALUES (5, '个')";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBDiscountType";
        db.execSQL(sql);
        // Discount schemes with one flag column per weekday, StrDate and EndDate codes, and a
        // UseYn switch.
        sql = "CREATE TABLE \"TBDiscountType\" (\n" +
                "  \"DiscountID\" integer NOT NULL,\n" +
                "  \"DiscountName\" nvarchar(30) COLLATE NOCASE,\n" +
                "  \"DiscountValue\" numeric,\n" +
                "  \"DiscountFlag\" integer,\n" +
                "  \"Monday\" INTEGER,\n" +
                "  \"Tuesday\" INTEGER,\n" +
                "  \"Wednesday\" INTEGER,\n" +
                "  \"Thursday\" INTEGER,\n" +
                "  \"Friday\" INTEGER,\n" +
                "  \"Saturday\" INTEGER,\n" +
                "  \"Sunday\" INTEGER,\n" +
                "  \"StrDate\" char(4) COLLATE NOCASE,\n" +
                "  \"EndDate\" char(4) COLLATE NOCASE,\n" +
                "  \"OrderID\" integer,\n" +
                "  \"IsDefault\" INTEGER,\n" +
                "  \"UseYn\" integer,\n" +
                "  PRIMARY KEY (\"DiscountID\")\n" +
                ")";

        db.execSQL(sql);

        // Sixteen values per row. All nine rows have DiscountValue 1, DiscountFlag 0, all seven
        // weekday flags 0, StrDate and EndDate '0000', OrderID 1, IsDefault 0 and UseYn 0. They
        // differ only in id and name.
        sql = "INSERT INTO \"TBDiscountType\" VALUES (1, '打折方案1',  1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (2, '打折方案2', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (3, '打折方案3', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (4, '打折方案4', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (5, '打折方案5', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (6, '打折方案6', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (7, '打折方案7', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (8, '打折方案8', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);
        sql = "INSERT INTO \"TBDiscountType\" VALUES (9, '打折方案9', 1, 0, 0, 0, 0, 0, 0, 0, 0, '0000', '0000', 1, 0, 0)";
        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBDiscountRange";
        db.execSQL(sql);
        // The composite key allows at most one DiscountValue for each discount and class pair.
        sql = "CREATE TABLE \"TBDiscountRange\" (\n" +
                "  \"DiscountID\" integer NOT NULL,\n" +
                "  \"ClassID\" integer NOT NULL,\n" +
                "  \"DiscountValue\" numeric,\n" +
                "  PRIMARY KEY (\"DiscountID\", \"ClassID\")\n" +
                ")";

        db.execSQL(sql);


        sql = "DROP TABLE IF EXISTS TBMenberType";
        db.execSQL(sql);
        // SQLite ignores the (18,2) size on REAL columns, so they hold ordinary floating-point
        // values. The table is created empty.
        sql = "CREATE TABLE \"TBMenberType\" (\n" +
                "  \"MenberTypeID\" integer NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "  \"MenberTypeName0\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"MenberTypeName1\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"IsPoint\" numeric,\n" +
                "  \"DefaultPoint\" numeric,\n" +
                "  \"IsDiscount\" integer,\n" +
                "  \"IsDeposit\" INTEGER,\n" +
                "  \"IsDefualt\" integer,\n" +
                "  \"YijiFenxiao\" REAL(18,2),\n" +
                "  \"ErjiFenxiao\" REAL(18,2),\n" +
                "  \"SMSYN\" integer\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBMenberInfo";
        db.execSQL(sql);
        // Member records keyed by MenberID, with a link to TBMenberType through MenberTypeID. The
        // table is created empty.
        sql = "CREATE TABLE \"TBMenberInfo\" (\n" +
                "  \"MenberID\" char(10) NOT NULL COLLATE NOCASE,\n" +
                "  \"MenberName0\" nvarchar(50) COLLATE NOCASE,\n" +
                "  \"MenberName1\" nvarchar(50) COLLATE NOCASE,\n" +
                "  \"CardID\" varchar(20) COLLATE NOCASE,\n" +
                "  \"MenberTypeID\" integer,\n" +
                "  \"PassWord\" varchar(20) COLLATE NOCASE,\n" +
                "  \"Sex\" integer,\n" +
                "  \"Birthday\" varchar(20) COLLATE NOCASE,\n" +
                "  \"phone\" varchar(20) COLLATE NOCASE,\n" +
                "  \"Point\" numeric,\n" +
                "  \"Amount\" numeric,\n" +
                "  \"IsUse\" integer,\n" +
                "  \"EndDate\" char(8) COLLATE NOCASE,\n" +
                "  \"States\" char(1) COLLATE NOCASE,\n" +
                "  \"InDate\" datetime,\n" +
                "  \"InUser\" char(4) COLLATE NOCASE,\n" +
                "  \"IsPoint\" REAL(18,2),\n" +
                "  \"IsDiscount\" integer,\n" +
                "  \"IsDeposit\" integer,\n" +
                "  \"YijiFenxiao\" REAL(18,2),\n" +
                "  \"ErjiFenxiao\" REAL(18,2),\n" +
                "  PRIMARY KEY (\"MenberID\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBCardBusiness";
        db.execSQL(sql);
        // The composite key allows one row per member and OrderID, so the same OrderID can appear
        // once for each member.
        sql = "CREATE TABLE \"TBCardBusiness\" (\n" +
                "  \"MenberID\" char(10) NOT NULL COLLATE NOCASE,\n" +
                "  \"OrderID\" varchar(20) NOT NULL COLLATE NOCASE,\n" +
                "  \"CardID\" varchar(20) COLLATE NOCASE,\n" +
                "  \"ShopName\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"Flag\" integer,\n" +
                "  \"AmountInOut\" numeric,\n" +
                "  \"AmountService\" numeric,\n" +
                "  \"InputID\" char(12) COLLATE NOCASE,\n" +
                "  \"AmountConsum\" numeric,\n" +
                "  \"AmountMoney\" numeric,\n" +
                "  \"AmountPoint\" numeric,\n" +
                "  \"GoodsID\" integer,\n" +
                "  \"GoodsNum\" integer,\n" +
                "  \"MinusPoint\" numeric,\n" +
                "  \"MenberIDMobile\" char(10) COLLATE NOCASE,\n" +
                "  \"CardIDMobile\" varchar(20) COLLATE NOCASE,\n" +
                "  \"AmountMobile\" numeric,\n" +
                "  \"AmountBalance\" numeric,\n" +
                "  \"PointBalance\" numeric,\n" +
                "  \"NewCardID\" varchar(20) COLLATE NOCASE,\n" +
                "  \"InDate\" datetime,\n" +
                "  \"InUser\" char(4) COLLATE NOCASE,\n" +
                "  \"UserName0\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"UserName1\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"DownDate\" char(14) COLLATE NOCASE,\n" +
                "  PRIMARY KEY (\"MenberID\", \"OrderID\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBCheckIn";
        db.execSQL(sql);
        // One row per InputID. The row holds the table, guests, start and end times, and every
        // amount and discount field used at settlement.
        sql = "CREATE TABLE \"TBCheckIn\" (\n" +
                "  \"InputID\" char(12) NOT NULL COLLATE NOCASE,\n" +
                "  \"CheckInFlag\" integer,\n" +
                "  \"TableID\" varchar(4) COLLATE NOCASE,\n" +
                "  \"GuestCount\" integer,\n" +
                "  \"GuestName\" nvarchar(20) COLLATE NOCASE,\n" +
                "  \"StrTime\" datetime,\n" +
                "  \"StrWorkTime\" char(8) COLLATE NOCASE,\n" +
                "  \"StrUserID\" char(4) COLLATE NOCASE,\n" +
                "  \"StrPlaceID\" char(2) COLLATE NOCASE,\n" +
                "  \"StrCounterID\" integer,\n" +
                "  \"StrOrderID\" integer,\n" +
                "  \"GroupID\" char(12) COLLATE NOCASE,\n" +
                "  \"ConsumPrice\" numeric,\n" +
                "  \"BaseConsume\" numeric,\n" +
                "  \"Service\" numeric,\n" +
                "  \"Rate\" numeric,\n" +
                "  \"SumShould\" numeric,\n" +
                "  \"CardDisCount\" numeric,\n" +
                "  \"DisCountType\" integer,\n" +
                "  \"DisCountCard\" varchar(20) COLLATE NOCASE,\n" +
                "  \"PointCard\" varchar(20) COLLATE NOCASE,\n" +
                "  \"PointNum\" numeric,\n" +
                "  \"SuiyiDisCount\" numeric,\n" +
                "  \"DJDisCount\" numeric,\n" +
                "  \"ReceivedCard\" numeric,\n" +
                "  \"MenberID\" char(10) COLLATE NOCASE,\n" +
                "  \"CardID\" varchar(20) COLLATE NOCASE,\n" +
                "  \"ReceivedTicket\" numeric,\n" +
                "  \"ReceivedIC\" numeric,\n" +
                "  \"ICCardNO\" varchar(50) COLLATE NOCASE,\n" +
                "  \"ReceivedCredit\" numeric,\n" +
                "  \"CompanyID\" char(10) COLLATE NOCASE,\n" +
                "  \"IsSettle\" integer,\n" +
                "  \"SettleType\" integer,\n" +
                "  \"ReceivedCash\" numeric,\n" +
                "  \"SumCost\" numeric,\n" +
                "  \"MPrice\" numeric,\n" +
                "  \"Memos\" nvarchar(200) COLLATE NOCASE,\n" +
                "  \"EndTime\" datetime,\n" +
                "  \"EndWorkTime\" char(8) COLLATE NOCASE,\n" +
                "  \"EndUserID\" char(4) COLLATE NOCASE,\n" +
                "  \"EndPlaceID\" char(2) COLLATE NOCASE,\n" +
                "  \"EndCounterID\" integer,\n" +
                "  \"EndOrderID\" integer,\n" +
                "  \"Invoice\" numeric,\n" +
                "  \"Deposit\" NUMERIC,\n" +
                "  \"FanDate\" datetime,\n" +
                "  \"InputIDP\" varchar(12),\n" +
                "  PRIMARY KEY (\"InputID\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBConsumList";
        db.execSQL(sql);
        // Ordered dish lines for an InputID. OrderNo numbers the lines within one InputID, and the
        // composite key rejects a repeated pair.
        sql = "CREATE TABLE \"TBConsumList\" (\n" +
                "  \"InputID\" char(12) NOT NULL COLLATE NOCASE,\n" +
                "  \"OrderNo\" integer NOT NULL,\n" +
                "  \"MenuID\" varchar(50),\n" +
                "  \"SPrice\" numeric,\n" +
                "  \"CPrice\" numeric,\n" +
                "  \"MPrice\" numeric,\n" +
                "  \"Rate\" numeric,\n" +
                "  \"BuyTime\" datetime,\n" +
                "  \"BuyFlag\" integer,\n" +
                "  \"TargetID\" char(12) COLLATE NOCASE,\n" +
                "  \"BuyType\" integer,\n" +
                "  \"Counts\" numeric,\n" +
                "  \"CountFlag\" integer,\n" +
                "  \"States\" integer,\n" +
                "  \"InUser\" char(4) COLLATE NOCASE,\n" +
                "  \"TerminalID\" integer,\n" +
                "  \"Memos\" nvarchar(200) COLLATE NOCASE,\n" +
                "  \"PlaceID\" char(2) COLLATE NOCASE,\n" +
                "  \"MenuType\" INTEGER,\n" +
                "  \"UnitID\" integer,\n" +
                "  \"ClassID\" integer,\n" +
                "  \"MenuName\" TEXT(30),\n" +
                "  PRIMARY KEY (\"InputID\", \"OrderNo\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBEndConsumList";
        db.execSQL(sql);
        // Has the same key and most columns of TBConsumList, but lacks States and adds ZPrice and
        // SettleType.
        sql = "CREATE TABLE \"TBEndConsumList\" (\n" +
                "  \"InputID\" char(12) NOT NULL COLLATE NOCASE,\n" +
                "  \"OrderNo\" integer NOT NULL,\n" +
                "  \"MenuID\" varchar(50),\n" +
                "  \"SPrice\" numeric,\n" +
                "  \"ZPrice\" numeric,\n" +
                "  \"CPrice\" numeric,\n" +
                "  \"MPrice\" numeric,\n" +
                "  \"Rate\" numeric,\n" +
                "  \"BuyTime\" datetime,\n" +
                "  \"BuyFlag\" integer,\n" +
                "  \"TargetID\" char(12) COLLATE NOCASE,\n" +
                "  \"BuyType\" integer,\n" +
                "  \"Counts\" numeric,\n" +
                "  \"CountFlag\" integer,\n" +
                "  \"InUser\" char(4) COLLATE NOCASE,\n" +
                "  \"TerminalID\" integer,\n" +
                "  \"Memos\" nvarchar(200) COLLATE NOCASE,\n" +
                "  \"PlaceID\" char(2) COLLATE NOCASE,\n" +
                "  \"MenuType\" INTEGER,\n" +
                "  \"UnitID\" integer,\n" +
                "  \"ClassID\" integer,\n" +
                "  \"SettleType\" integer,\n" +
                "  \"MenuName\" TEXT(30),\n" +
                "  PRIMARY KEY (\"InputID\", \"OrderNo\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBTakeAway";
        db.execSQL(sql);
        // Keyed by Tel, so each phone number has one row. A plain second insert for the same
        // number fails on the key.
        sql = "CREATE TABLE \"TBTakeAway\" (\n" +
                "  \"Tel\" varchar(30) NOT NULL COLLATE NOCASE,\n" +
                "  \"Adds\" nvarchar(50) COLLATE NOCASE,\n" +
                "  \"Price\" numeric,\n" +
                "  \"Counts\" integer,\n" +
                "  PRIMARY KEY (\"Tel\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBWaimaiList";
        db.execSQL(sql);
        // Delivery records keyed by guid. Several rows may share an InputID because InputID is not
        // part of the key.
        sql = "CREATE TABLE \"TBWaimaiList\" (\n" +
                "  \"guid\" Varchar(50) NOT NULL COLLATE NOCASE,\n" +
                "  \"InputID\" char(12) NOT NULL,\n" +
                "  \"Tel\" Varchar(50),\n" +
                "  \"Adds\" Nvarchar(100),\n" +
                "  \"states\" integer,\n" +
                "  \"memos\" Nvarchar(200),\n" +
                "  \"paotuiNM\" Nvarchar(20),\n" +
                "  \"paotuiTel\" Varchar(50),\n" +
                "  \"openID\" Varchar(50),\n" +
                "  \"inDate\" datetime,\n" +
                "  \"uDate\" datetime,\n" +
                "  PRIMARY KEY (\"guid\")\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBTableChange";
        db.execSQL(sql);
        // Log of table moves. The AUTOINCREMENT ID keeps each move as a separate row in insertion
        // order.
        sql = "CREATE TABLE \"TBTableChange\" (\n" +
                "  \"ID\" integer NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                "  \"FromTable\" varchar(4) COLLATE NOCASE,\n" +
                "  \"ToTable\" varchar(4) COLLATE NOCASE,\n" +
                "  \"InputID\" char(12) COLLATE NOCASE,\n" +
                "  \"UserID\" char(4) COLLATE NOCASE,\n" +
                "  \"InDate\" datetime\n" +
                ")";

        db.execSQL(sql);

        sql = "DROP TABLE IF EXISTS TBServiceRing";
        db.execSQL(sql);
        // Has no key and no seed rows.
        sql = "CREATE TABLE \"TBServiceRing\" (\n" +
                "  \"RingID\" integer,\n" +
                "  \"RingName\" Nvarchar(50)\n" +
                ")";

        db.execSQL(sql);


    }

    /**
     * Requires TBSystemConfig to exist, since the version query is not guarded.
     */
    public void upgradeDatabase(SQLiteDatabase db) {
        String sql;
        Cursor cursor;
        sql = "select version from TBSystemConfig ";
        cursor = db.rawQuery(sql, null);
        // The result of moveToFirst is ignored. With an empty TBSystemConfig, getString throws,
        // and a NULL version makes equals throw a NullPointerException. Only the first returned
        // row is read.
        cursor.moveToFirst();

        if (cursor.getString(0).equals("1.0.0.0") || cursor.getString(0).equals("1.0.1.4")) {

            // Only MPrice is tested, and IsBixuan is added together with it. A table that already
            // has MPrice but lacks IsBixuan is left unchanged.
            if (! checkColumnExists(db, "TBMenuList", "MPrice")) {
                // ADD COLUMN appends the column at the end of the table and gives existing rows
                // NULL.
                sql = "ALTER TABLE TBMenuList ADD COLUMN MPrice numeric";
                db.execSQL(sql);

                sql = "ALTER TABLE TBMenuList ADD COLUMN IsBixuan INTEGER";
                db.execSQL(sql);
            }
        }
        // Closed only on the normal path. If an ALTER throws, control leaves the method before
        // this line.
        cursor.close();

        // With no WHERE clause, every TBSystemConfig row is updated. Because the update runs after
        // the ALTERs, an ALTER that throws leaves the old version in place, and the next call
        // takes the branch again. The value is placed between single quotes as it stands.
        sql = "update TBSystemConfig set version='" + MainApplication.getInstance().versionName + "'";
        db.execSQL(sql);
    }
}
