package com.alderel.scsk;

/**
 * Each constant carries a 1-based number, while the bracketed index in its comment is 0-based, so
 * getValue() is always one more than that index; for example EnumCertDetailNoSubjectCN is 17 at
 * index [16].
 */
public enum EnumCertDetailNo {

    EnumCertDetailNoVERSION(1),	//[0] X509 V2/V3 版本号
    EnumCertDetailNoSN(2),	        //[1] 证书序列号
    EnumCertDetailNoSignAlgo(3),	//[2] 证书签名算法
    EnumCertDetailNoIssuerC(4),	    //[3] 颁发者国家名称
    EnumCertDetailNoIssuerO(5),	    //[4] 颁发者组织名称
    EnumCertDetailNoIssuerOU(6),	//[5] 颁发者单位名称
    EnumCertDetailNoIssuerST(7),	//[6] 颁发者省份
    EnumCertDetailNoIssuerCN(8),	//[7] 颁发者通用名
    EnumCertDetailNoIssuerL(9),	//[8] 颁发者城市
    EnumCertDetailNoIssuerE(10),	//[9] 颁发者邮箱
    EnumCertDetailNoNotBefore(11),	//[10] 证书生效时间
    EnumCertDetailNoNotAfter(12),	//[11] 证书过期时间
    EnumCertDetailNoSubjectC(13),	//[12] 使用者国家名称
    EnumCertDetailNoSubjectO(14),	//[13] 使用者组织名称
    EnumCertDetailNoSubjectOU(15),	//[14] 使用者单位名称
    EnumCertDetailNoSubjectST(16),	//[15] 使用者省份
    EnumCertDetailNoSubjectCN(17),	//[16] 使用者通用名
    EnumCertDetailNoSubjectL(18),	//[17] 使用者城市
    EnumCertDetailNoSubjectE(19),	//[18] 使用者邮箱
    EnumCertDetailPublicKey(20);	//[19] 证书公钥值

    /**
     * The number passed across is this value, not ordinal(); reordering the constants keeps their
     * numbers, but editing a number changes which certificate field is requested.
     */
    private final int value;

    private EnumCertDetailNo(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
