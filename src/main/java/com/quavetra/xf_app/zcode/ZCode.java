/*
 * Represents a hierarchical code as a string of 4-character base-62 segments, one segment per
 * level, with digits ordered 0-9, A-Z, a-z. str_to_num and num_to_str decode and encode one
 * segment at a time. add, getParent, addChild and getPath each rebuild or split the string on
 * 4-character boundaries. Because the digit table follows ASCII order, plain string comparison
 * orders codes by value within a level and puts every parent before its descendants.
 */
package com.quavetra.xf_app.zcode;

/**
 * 最高32级，每级4字符，共128字符的编码
 * 每级4字符，按ASCII编码顺序： 0-9(10)，A-Z(26)，a-z(26)共62个字符计算，一个级顶部包含
 * 62的4次方共14,776,336个子编码。
 */
public class ZCode  implements Comparable
{


    /* 最大的层级 */
    public static final int MAX_LEVEL = 32;

    private static final int MAX_LEN = MAX_LEVEL * 4;

    private static final char char_table[] = {
        '0','1','2','3','4','5','6','7','8','9',                     /*0123456789*/
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',   /*ABCDEFGHIJKLMNOPQRSTUVWXYZ*/
        'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'    /*abcdefghijklmnopqrstuvwxyz*/
    };

    /**
     * There are 62 digits per character; char_to_num hard-codes the same three ranges, so the
     * table and that method must change together.
     */
    private static final int NUM_STEP = char_table.length;                 /* 和上面要配套 */
    /**
     * 62^4 = 14,776,336, the exclusive upper bound of one segment's value.
     */
    private static final int POWER4 =  (int)Math.pow(NUM_STEP, 4);          /* 最低位数的 上限 */

    protected String zcode= "0"+char_table[0]+char_table[0]+char_table[0]; /* 缺省值是0 */


    public ZCode(){
        super();
    }

    public ZCode(int val) throws ZCodeException{
        super();
        this.zcode = num_to_str(val);
    }

    public ZCode(String code) throws ZCodeException{
        super();
        this.setCode(code);
    }

    public String toString(){
        return this.zcode;
    }


    /**
     * 返回当前 Level 的层级
     */
    public int getLevel(){
        // Levels are zero-based: a 4-character code is level 0, and an 8-character code is level
        // 1, since (8-4)/4 = 1.
        if(this.zcode != null && this.zcode.length() > 4){
            return (this.zcode.length() -4) / 4;
        }
        return 0;
    }


    /**
     * 返回当前 Level 的值
     */
    public int getLevelValue() throws ZCodeException{
        int lvl = getLevel();

        // 返回 最前面。
        if(lvl == 0) return str_to_num(this.zcode);
        else return  str_to_num(this.zcode.substring(lvl*4));
    }

    /**
     * 和 getLevelValue 同，只不过是返回的ZCode
     */
    public ZCode getLevelCode() throws ZCodeException{
        return new ZCode ( this.zcode.substring(this.zcode.length() - 4, this.zcode.length()));
    }


    public void add(int lv_val) throws ZCodeException{

        int lvl = getLevel();

        // The new value is the current last-segment value plus the delta, e.g. "0001000A" with
        // add(5) gives 15, encoded "000F", so the code becomes "0001000F".
        lv_val += getLevelValue();

        if ( lv_val < 0){
            throw new ZCodeException("level value must not less zero");
        }

        /* POWER4 代表本层级的 值上限（不含），*/
        if ( lv_val >= POWER4 ){
            throw new ZCodeException("too max level value for 0");
        }

        /* lvl = 0 就是第一层级 */
        if (lvl == 0){
            this.zcode = this.num_to_str(lv_val);
        }
        else{
            this.zcode = getParent() + this.num_to_str(lv_val);
        }

    }


    public boolean equals(Object object){
        return this.zcode.equals(((ZCode)object).zcode);
    }


    /* 前4个字符 到 数值 的映射 */
    private int str_to_num(String str) throws ZCodeException{

        int returnVal=0;
        if(str != null && str.length() >= 4){
            for( int z = 3, r = 0; z >= 0; z--, r++ ){
                // Character 3 is the least significant digit, so "0010" gives 1*62 = 62; only the
                // first four characters are read, and shorter strings yield 0.
                returnVal += char_to_num(str.charAt(z)) * Math.pow(NUM_STEP,r);
            }
        }

        return returnVal;
    }

    private int char_to_num(char z) throws ZCodeException{
        if ( '0' <= z  &&  z <= '9' ) { // 0-9
            return z - '0';
        }
        else if( 'A' <= z  &&  z <= 'Z' ) { // A-Z
            return z + 10 - 'A';
        }
        else if( 'a' <= z  &&  z <= 'z' ) { // a-z
            return z + 36  - 'a';
        }
        // Any character outside the three ranges is rejected here, the only place code characters
        // are checked.
        throw new ZCodeException("not valid char ["+z+"]");
    }


    protected String num_to_str(int num) {

        String s = "";
        while(true){
            // Digits come out least significant first and are prepended: 62 gives "0", then "10",
            // then padding makes "0010".
            int rmd = num % NUM_STEP;
            num = num / NUM_STEP;

            s = this.char_table[rmd] + s;

            if(num <= 0)
                break;

            // Encoding stops after four digits; add keeps values below POWER4 so they fit in one
            // segment.
            if ( s.length() >= 4)
                break;
        }

        int len = s.length();
        for(int i=len; i<4; i++){
            s = "0" + s;
        }
        return s;
    }

    /* 追加一级子编码 */
    public void addChild(int lv_val) throws ZCodeException
    {
        String zc = new ZCode(lv_val).toString();
        // Appends one segment, e.g. "0001" with addChild(2) becomes "00010002".
        this.zcode += zc;
    }

    /* 取得完整全路径 */
    public ZCode [] getPath() throws ZCodeException{
        // One entry per segment, outermost first: "0001000A" gives codes "0001" and "000A", and
        // getValuePath gives [1, 10].
        ZCode[] rtv = new ZCode[this.zcode.length()/4];
        for ( int i=0;i<rtv.length; i++){
            rtv[i] = new ZCode(this.zcode.substring(i*4, i*4+4));
        }
        return rtv;
    }

    public int [] getValuePath() throws ZCodeException{
        int [] rtv = new int [this.zcode.length()/4];
        for ( int i=0;i<rtv.length; i++){
            rtv[i] = str_to_num(this.zcode.substring(i*4, i*4+4));
        }
        return rtv;
    }

    /* 原始编码 */
    public String getCode(){
        return this.zcode;
    }

    /* 原始编码 */
    public void setCode( String code) throws ZCodeException{
        if(code == null || code.length() == 0){
            // A null or empty code falls back to "0000"; characters are not checked until a value
            // is decoded.
            code = "0000";
        }
        else if(code.length() % 4 != 0){
            throw new ZCodeException("zcode length is wrong, must be 4*x");
        }

        this.zcode = code;
    }


    public ZCode getParent() throws ZCodeException{
        // Drops the last segment; for a level-0 code the empty result becomes "0000" through
        // setCode.
        return new ZCode( this.zcode.substring(0, this.zcode.length() - 4));
    }

    public boolean sameParent( ZCode zCode ) throws ZCodeException{
        // The level check matters because a level-0 code's parent is "0000", the same as the
        // parent of any level-1 code starting with "0000".
        return (this.getLevel() == zCode.getLevel())
                && (this.getParent().equals(zCode.getParent()));
    }

    public boolean IsAcient(ZCode aZcode) throws ZCodeException{
        String x = aZcode.getCode();
        // A plain prefix test on the whole string, so a code also counts as an ancestor of itself.
        return x.startsWith( this.zcode );
    }


    @Override
    public int compareTo(Object o) {
        // Order example: "0001" < "00010002" < "0002".
        return this.getCode().compareTo(((ZCode)o).getCode());
    }
}
