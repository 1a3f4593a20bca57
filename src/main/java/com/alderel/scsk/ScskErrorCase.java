/*
 * Turns a numeric result code into a thrown ScskResultException. Its message is a fixed symbolic
 * name and its errorCode is the input unchanged. scskErrorCode handles engine codes and
 * javaErrorCode handles a small set of local codes. Neither returns normally, because every
 * branch, including the fallback, throws. Callers must test for success before calling, as
 * AlderelCryptoDevice does with its code != 0 check.
 */
package com.alderel.scsk;

public class ScskErrorCase {

    /**
     * Every case throws, so no break is needed and nothing falls through. For example, -2113404834
     * becomes an exception with getErrorMsg "SCSK_ERROR_CHANGE_PASS" and getErrorCode -2113404834.
     */
    public static  void scskErrorCode(int scskErrorCode) throws ScskResultException {
        // Cases are not in numeric order, so search for an existing label before adding a code.
        // Java rejects a duplicate case constant at compile time.
        switch(scskErrorCode) {
            /**********************************************PCSC相关错误码-->START*********************************** */
            case -2113404848:
                // The message strings are what callers read back from getErrorMsg, so renaming one
                // changes text that callers may compare against.
                throw new ScskResultException("SCSK_ERROR_DEVICE_PORT",scskErrorCode);		//没找到可用端口
            case -2113404847:
                throw new ScskResultException("SCSK_ERROR_NO_DEVICE",scskErrorCode);		    //没插USB key，或无对应适配库
            case -2113404846:
                throw new ScskResultException("SCSK_ERROR_DEVICE_DRIVER",scskErrorCode);		//打开驱动端口失败
            case -2113404845:
                throw new ScskResultException("SCSK_ERROR_CONNECT",scskErrorCode);			//连接设备失败
            case -2113404844:
                throw new ScskResultException("SCSK_ERROR_DEVICE_LOCKED",scskErrorCode);		//因PIN口令输出错误过锁死设备
            case -2113404843:
                throw new ScskResultException("SCSK_ERROR_GET_LOCK_COUNT",scskErrorCode);		//获取PIN口令剩余重试次数错误
            case -2113404842:
                throw new ScskResultException("SCSK_ERROR_GET_DEVICE_PORT",scskErrorCode);			//获取端口名失败
            case -2113404841:
                throw new ScskResultException("SCSK_ERROR_MORE_THAN_ONE_DEVICE",scskErrorCode);		//插入多个UsbKey设备失败
            case -2113404840:
                throw new ScskResultException("SCSK_ERROR_AUTO_DETECT_DEVICE",scskErrorCode);		//自动检测设备失败
            case -2113404839:
                throw new ScskResultException("SCSK_ERROR_DEV_UNRECOGNIZE",scskErrorCode);			//无法识别的设备类型
            case -2113404838:
                throw new ScskResultException("SCSK_ERROR_NOT_SUPPORTED",scskErrorCode);       //不支持的方法
            case -2113404837:
                throw new ScskResultException("SCSK_ERROR_PARAM",scskErrorCode);		//输入参数有误
            case -2113404836:
                throw new ScskResultException("SCSK_ERROR_CERTCHAIN_VERIFY_FAIL",scskErrorCode);		//CA证书信任链验证失败
            case -2113404835:
                throw new ScskResultException("SCSK_ERROR_SEAL_NO_ENOUGH",scskErrorCode);		//签章次数不足失败
            case -2113404834:
                throw new ScskResultException("SCSK_ERROR_CHANGE_PASS",scskErrorCode);		//旧口令错误
            case -2113404833:
                throw new ScskResultException("SCSK_ERROR_P5_PADDING",scskErrorCode);		//P5 padding 错误
            case -2113404832:
                throw new ScskResultException("SCSK_ERROR_DEV_SETFILE",scskErrorCode);			//向文件区写数据失败
            case -2113404831:
                throw new ScskResultException("SCSK_ERROR_DEV_GETFILE",scskErrorCode);			//从文件区读数据失败

            /**********************************************PCSC错误码<--END***********************************/
            case -2113404927:
                // The cases from here on are grouped by the topic in their names, not by value.
                // Position in the switch has no effect on which case matches.
                throw new ScskResultException("SCSK_ERROR_MEMORY",scskErrorCode);			// 内存分配失败
            case -2113404919:
                throw new ScskResultException("SCSK_ERROR_NO_ENOUGH_BUFFER",scskErrorCode);			// 缓冲区不足
            case -2113404918:
                throw new ScskResultException("SCSK_ERROR_INITIAL_SESSION",scskErrorCode);			// 初始化SESSION失败
            case -2113404917:
                throw new ScskResultException("SCSK_ERROR_CLEAR_SESSION",scskErrorCode);			// 清除SESSION失败

            case -2113404926:
                throw new ScskResultException("SCSK_ERROR_PRIVATE_KEY_DEV",scskErrorCode);			// 打开设备私钥失败
            case -2113404873:
                throw new ScskResultException("SCSK_ERROR_PRIVATE_KEY_PASSWORD_LEN",scskErrorCode);			// 设备私钥长度不合法
            case -2113404874:
                throw new ScskResultException("SCSK_ERROR_PRIKEY_NOT_LOAD",scskErrorCode);			// 私钥未加载
            case -2113404872:
                throw new ScskResultException("SCSK_ERROR_PRETREATMENT",scskErrorCode);			// 预处理失败
            case -2113404871:
                throw new ScskResultException("SCSK_ERROR_SESSION",scskErrorCode);			//Session错误

            case -2113404925:
                throw new ScskResultException("SCSK_ERROR_PRIVATE_KEY_PASSWORD",scskErrorCode);			// 私钥口令错
            case -2113404920:
                throw new ScskResultException("SCSK_ERROR_PRIVATE_KEY_TIME_OUT",scskErrorCode);			// 打开私钥超时
            case -2113404924:
                throw new ScskResultException("SCSK_ERROR_CERT_CHAIN_DEV",scskErrorCode);			// 打开设备证书链失败
            case -2113404923:
                throw new ScskResultException("SCSK_ERROR_CERT_CHAIN_PASSWORD",scskErrorCode);			// 证书链口令错
            case -2113404922:
                throw new ScskResultException("SCSK_ERROR_CERT_DEV",scskErrorCode);			// 打开设备证书失败
            case -2113404921:
                throw new ScskResultException("SCSK_ERROR_CERT_PASSWORD",scskErrorCode);		// 证书口令错
            case -2113404916:
                throw new ScskResultException("SCSK_ERROR_SIGN",scskErrorCode);			//  签名失败
            case -2113404915:
                throw new ScskResultException("SCSK_ERROR_VERIFY_SIGN",scskErrorCode);			// 验证签名失败
            case -2113404914:
                throw new ScskResultException("SCSK_ERROR_DIGEST",scskErrorCode);			//  摘要失败
            case -2113404913:
                throw new ScskResultException("SCSK_ERROR_INVALID_CERT",scskErrorCode);			//  无效证书
            // The braces only open a block around the throw, so this case behaves like the others.
            case -2113404912:{
                throw new ScskResultException("SCSK_ERROR_ENVELOPE",scskErrorCode);			//  数字信封方法失败
            }
            case -2113404911:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_FROM_LDAP",scskErrorCode);		//  LDAP获取证书失败
            case -2113404902:
                throw new ScskResultException("SCSK_ERROR_OCSP_RES",scskErrorCode);		// 未找到OCSP响应
            case -2113404910:
                throw new ScskResultException("SCSK_ERROR_CERT_EXPIRED",scskErrorCode);		//  证书已过期
            case -2113404909:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_CHAIN",scskErrorCode);		//  获取证书链失败
            case -2113404908:
                throw new ScskResultException("SCSK_ERROR_INVALID_CERT_CHAIN",scskErrorCode);		//  无效的证书链
            case -2113404907:
                throw new ScskResultException("SCSK_ERROR_VERIFY_CERT_CHAIN",scskErrorCode);		//  验证证书链失败
            case -2113404906:
                throw new ScskResultException("SCSK_ERROR_CERT_REVOKED",scskErrorCode);			//  数字证书已被吊销
            case -2113404905:
                throw new ScskResultException("SCSK_ERROR_INVALID_CRL",scskErrorCode);			//  无效的CRL
            case -2113404904:
                throw new ScskResultException("SCSK_ERROR_CONNECT_OCSP",scskErrorCode);		//  无法联机OCSP服务器
            case -2113404903:
                throw new ScskResultException("SCSK_ERROR_OCSP_REQ_ENCODE",scskErrorCode);		//  编码OCSP请求失败
            case -2113404869:
                throw new ScskResultException("SCSK_ERROR_CERT_STATUS_EXCETPTION",scskErrorCode);		//  证书状态异常
            case -2113404901:
                throw new ScskResultException("SCSK_ERROR_INVALID_OCSP_RES",scskErrorCode);		//  无效的OCSP响应
            case -2113404900:
                throw new ScskResultException("SCSK_ERROR_OCSP_RES_EXPIRED",scskErrorCode);		//  OCSP响应已过期
            case -2113404899:
                throw new ScskResultException("SCSK_ERROR_OCSP_RES_VERIFY_SIGN",scskErrorCode);		//  验证OCSP响应签名值失败
            case -2113404898:
                throw new ScskResultException("SCSK_ERROR_CERT_STATUS_UNKNOWN",scskErrorCode);		//  未知的证书状态
            case -2113404897:
                throw new ScskResultException("SCSK_ERROR_SYN_CRYPT",scskErrorCode);		//  对称加解密错误
            case -2113404896:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_INFO",scskErrorCode);		//  解析证书详细信息错误
            case -2113404895:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_DETAIL",scskErrorCode);		//  解析证书详细信息内容错误
            case -2113404894:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_UNIQUE_ID",scskErrorCode);		//  解析证书唯一标识信息错误
            case -2113404893:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_EXTENSION",scskErrorCode);		//  解析证书扩展项信息错误
            case -2113404892:
                throw new ScskResultException("SCSK_ERROR_PEM_ENCODE",scskErrorCode);		//  PEM编码数据错误
            case -2113404891:
                throw new ScskResultException("SCSK_ERROR_PEM_DECODE",scskErrorCode);		//  PEM解析数据错误
            case -2113404890:
                throw new ScskResultException("SCSK_ERROR_GEN_RANDOM",scskErrorCode);			//生成随机数失败
            case -2113404880:
                throw new ScskResultException("SCSK_ERROR_LDAP_ADDRESS",scskErrorCode);			//LDAP服务地址错误
            case -2113404879:
                throw new ScskResultException("SCSK_ERROR_LDAP_CONNECT",scskErrorCode);			//LDAP连接错误
            case -2113404881:
                throw new ScskResultException("SCSK_ERROR_INVALID_LDAP_ADDRESS",scskErrorCode);			//无效的LDAP服务地址
            case -2113404878:
                throw new ScskResultException("SCSK_ERROR_LDAP_BIND",scskErrorCode);			//LDAP连接失败
            case -2113404877:
                throw new ScskResultException("SCSK_ERROR_OID_NOT_FOUND",scskErrorCode);			//未找到oid
            case -2113404876:
                throw new ScskResultException("SCSK_ERROR_GET_CERT_CLASS",scskErrorCode);			//获取证书等级失败
            case -2113404882:
                throw new ScskResultException("SCSK_ERROR_INVALID_OID",scskErrorCode);			//无效的OID
            case -2113404875:
                throw new ScskResultException("SCSK_ERROR_READ_CONFIG",scskErrorCode);			//读取配置文件错误
            case -2113404889:
                throw new ScskResultException("SCSK_ERROR_INVALID_P12_PARAM",scskErrorCode);			//无效的P12包输入参数
            case -2113404888:
                throw new ScskResultException("SCSK_ERROR_INVALID_PRIVATE_KEY",scskErrorCode);			//无效私钥信息
            case -2113404887:
                throw new ScskResultException("SCSK_ERROR_KEY_PAIR",scskErrorCode);		// 密钥信息不匹配
            case -2113404886:
                throw new ScskResultException("SCSK_ERROR_P12_ENCODE",scskErrorCode);			//编码P12包错误
            case -2113404885:
                throw new ScskResultException("SCSK_ERROR_INVALID_P12",scskErrorCode);			//无效数字证书内容
            case -2113404884:
                throw new ScskResultException("SCSK_ERROR_P12_DECODE",scskErrorCode);			//解码证书P12错误
            case -2113404883:
                throw new ScskResultException("SCSK_ERROR_ASYN_CRYPT",scskErrorCode);			//非对称算法错误
            case -2113404870:
                throw new ScskResultException("SCSK_ERROR_INVALID_EC",scskErrorCode);			//无效椭圆曲线
            case -2113404864:
                throw new ScskResultException("SCSK_ERROR_GEN_KEYPAIR",scskErrorCode);			//生成密钥对失败
            case -2113404863:
                throw new ScskResultException("SCSK_ERROR_GET_PUBKEY",scskErrorCode);			//提取公钥失败
            case -2113404862:
                throw new ScskResultException("SCSK_ERROR_ENCODE_PKCS10",scskErrorCode);			//编码PKCS10失败
            case -2113404861:
                throw new ScskResultException("SCSK_ERROR_DECODE_PKCS10",scskErrorCode);			//解析PKCS10请求失败
            case -2113404860:
                throw new ScskResultException("SCSK_ERROR_DECODE_NE_PKCS10",scskErrorCode);			//解析新旧证书请求失败
            case -2113404859:
                throw new ScskResultException("SCSK_ERROR_ENCODE_CERT",scskErrorCode);			//编码证书失败
            case -2113404858:
                throw new ScskResultException("SCSK_ERROR_DECODE_PUBKEY",scskErrorCode);			//解析公钥失败
            case -2113404857:
                throw new ScskResultException("SCSK_ERROR_DECODE_PRIKEY",scskErrorCode);		//解析私钥失败
            case -2113404855:
                throw new ScskResultException("SCSK_ERROR_GET_SESSION_KEY",scskErrorCode);		//获取会话密钥出错
            case -2113404928:
                throw new ScskResultException("SCSK_ERROR_LOAD_LIBRARY",scskErrorCode);		//加载库出错
            // The default catches 0 and any unlisted value as SCSK_UNKNOWN_ERROR and still keeps
            // the raw number in getErrorCode. This lets a caller see a code that is not mapped
            // here.
            default:
                throw new ScskResultException("SCSK_UNKNOWN_ERROR",scskErrorCode); //未知错误
        } }

        /**
         * This follows the same contract for local codes: 1, 2 and 3 map to named Android errors.
         * Anything else, 0 included, throws UNKOWNED_EXCEPTION with the value kept.
         */
        public static void javaErrorCode(final int javaErrorCode) throws ScskResultException {
            if(javaErrorCode==1){
                throw new ScskResultException("ANDROID_INCORRECT_CERT",javaErrorCode);
            }else if(javaErrorCode==2){
                throw new ScskResultException("ANDROID_WRONG_ASYMID",javaErrorCode);
            }else if(javaErrorCode ==3){
                throw new ScskResultException("ANDROID_NO_SUCH_PROVIDER",javaErrorCode);
            }else{
                throw new ScskResultException("UNKOWNED_EXCEPTION",javaErrorCode);
            }
        }

}
