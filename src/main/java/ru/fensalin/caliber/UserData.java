/*
 * Holds one user's identity, rights, limits, counters, key, code word, two dates and fuel list,
 * and makes them Parcelable. The parcel constructor must read the fields in exactly the order
 * writeToParcel writes them: the longs, ints and floats, then the four strings, then both dates as
 * epoch milliseconds, then the fuel list. The static string arrays give display labels for numeric
 * settings, with each label at the index equal to its code.
 */
package ru.fensalin.caliber;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * Класс с данными по пользователю
 */
public class UserData implements Parcelable {
    /**
     * Field initializers run before either constructor body, so these defaults hold after
     * UserData(long), and the parcel constructor overwrites them with parcel values.
     */
    public long index = -1L; // индекс пользователя
    public long userID = 0L; // идентификатор пользователя (ID)
    public String name = "Новый польз."; // имя пользователя
    public long rights = 128L; // права пользователя
    public long dayLimit; // суточный лимит
    public long addLimit; // лимит на аддитивный счетчик
    /**
     * The default of 1 selects limitTypes[1].
     */
    public int addLimitType = 1; // тип лимитного счетчика
    public long tables; // таблицы
    public int shiftType; // тип смены
    public long limitCount;
    public String key = "0000000000000000"; // код ключа
    public String password = "0"; // кодовое слово
    public String passwordHash = "00000000"; // хэш кодового слова
    public float dayCounter; // суточный счетчик
    public float dayCounterExt; // суточный расширенный счетчик
    public float summCounter; // суммарный счетчик
    public float addCounterExt; // аддитивный расширенный счетчик
    public Date date; // дата суточного обнуления
    public Date shiftTime; // время начала смены
    public ArrayList<Fuel> fuels; // каталог топлив

    /**
     * addLimitType is used as an index into this array, so only codes 0 to 5 have a label.
     */
    public static String[] limitTypes = {
            "Отключен",             // 0
            "По умолчанию",         // 1
            "Постоянный",           // 2
            "Месячный",             // 3
            "Недельный",            // 4
            "Разовая выдача"};      // 5
    /**
     * Labels for shiftType codes 0 and 1.
     */
    public static String[] shiftTypes = {
            "По умолчанию",         // 0
            "Указано явно"};        // 1
    public static String[] tableTypes = {
            "Разрешенные ГСМ",      // 0
            "Индивидуальные лимиты"}; // 1
    /**
     * Ten labels at indices 0 to 9; the trailing comma after the last entry is legal and adds no
     * element.
     */
    public static String[] rightsTypes = {
            "Пользователь",         // 0
            "Администратор",        // 1
            "Транспортное средство",// 2
            "Отчет по iButton/Одометр", // 3
            "Вход без ключа/карты",    // 4
            "Пароль для ключа/карты",  // 5
            "Требовать регистрацию ТС",// 6
            "Заблокирован",         // 7
            "Оператор прихода",     // 8
            "Отлив по метке RFID",  // 9
    };

    public UserData(long index) {
        this.index = index;
        fuels = new ArrayList<Fuel>();
        // Both fields point to the same Date object until parceling, so changing one changes the
        // other. The deprecated constructor counts years from 1900 and months from 0.
        shiftTime = date = new Date(100, 0, 1, 0, 0);
    }

    protected UserData(Parcel in) {
        index = in.readLong();
        userID = in.readLong();
        rights = in.readLong();
        dayLimit = in.readLong();
        addLimit = in.readLong();
        addLimitType = in.readInt();
        tables = in.readLong();
        shiftType = in.readInt();
        limitCount = in.readLong();
        dayCounter = in.readFloat();
        dayCounterExt = in.readFloat();
        summCounter = in.readFloat();
        addCounterExt = in.readFloat();

        name = in.readString();
        key = in.readString();
        password = in.readString();
        passwordHash = in.readString();

        // Rebuilding the dates from milliseconds gives date and shiftTime separate objects, even
        // if they were shared before writing.
        date = new Date(in.readLong());
        shiftTime = new Date(in.readLong());

        fuels = new ArrayList<Fuel>();
        // readList needs the Fuel class loader to recreate each element.
        in.readList(fuels, Fuel.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(index);
        parcel.writeLong(userID);
        parcel.writeLong(rights);
        parcel.writeLong(dayLimit);
        parcel.writeLong(addLimit);
        parcel.writeInt(addLimitType);
        parcel.writeLong(tables);
        parcel.writeInt(shiftType);
        parcel.writeLong(limitCount);
        parcel.writeFloat(dayCounter);
        parcel.writeFloat(dayCounterExt);
        parcel.writeFloat(summCounter);
        parcel.writeFloat(addCounterExt);

        parcel.writeString(name);
        parcel.writeString(key);
        parcel.writeString(password);
        parcel.writeString(passwordHash);
        // getTime needs both dates to be non-null, and both constructors set them.
        parcel.writeLong(date.getTime());
        parcel.writeLong(shiftTime.getTime());
        parcel.writeList(fuels);
    }

    public static final Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };
}
