/*
 * Builds BER-style tag-length-value byte arrays entirely in the constructors. The tag comes from
 * the int's hex digits. The length uses a single byte below 128 and a 0x81 to 0x84 prefix followed
 * by big-endian bytes above that. The second constructor nests TLVs that are already built by
 * joining their encoded bytes as its value. createTLV computes the complete encoding once, and
 * getTLV returns it. No setters exist, so a TLV does not change after construction.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.tlv.normal;

import com.zenletra.sdk.util.HexUtils;

import java.util.List;

/**
 * 对于TLV的encode所有统一使用本类，不要自行new byte[]组包。
 */
public class TLV {
	
	private byte[] tag;
	private byte[] len;
	/**
	 * May be null when the first constructor gets a null array; createTLV then writes no value
	 * bytes and the length is 0.
	 */
	private byte[] value;
	
	/*tag + len + value*/
	private byte[] TLV;
	
	/**
	 * 使用int类型的Tag和byte[]类型Value构造TLV
	 * @param intTag
	 * @param value
	 */
	public TLV(int intTag, byte[] value) {
		super();
		this.tag = parseTag(intTag);
		if (value==null || value.length<1){
			this.len = parseLength(0);
		}else{
			this.len = parseLength(value.length);
		}
		this.value = value;
		this.TLV = createTLV(this.tag, this.len, this.value);
	}
	
	/**
	 * 使用int类型的Tag和TLV的List为value构建TLV。如果tlvList为空，则没有Value且Length为0，结果： {Tag+L(0)}
	 * @param intTag
	 * @param tlvList
	 */
	public TLV(int intTag, List<TLV> tlvList) {
		super();
		this.tag = parseTag(intTag);
		
		// Null entries and entries with empty encodings are skipped in both the sizing pass and
		// the copy pass, so the value size and the copy offsets stay in step.
		int valuelength = 0;
		if (tlvList!=null && tlvList.size()>0){
			for (TLV tlv:tlvList){
				if (tlv!=null){
					byte[] tlvByte = tlv.getTLV();
					if (tlvByte!=null && tlvByte.length>0){
						valuelength+=tlv.getTLV().length;
					}
				}
			}
		}
		this.len = parseLength(valuelength);
		
		byte[] value = new byte[valuelength];
		if (tlvList!=null && tlvList.size()>0){
			int destPos = 0;
			int tlvByteLength = 0;
			for (int i=0; i<tlvList.size(); i++){
				TLV tlv = tlvList.get(i);
				if (tlv!=null){
					byte[] tlvByte = tlv.getTLV();
					if (tlvByte!=null && tlvByte.length>0){
						tlvByteLength = tlv.getTLV().length;
						System.arraycopy(tlv.getTLV(), 0, value, destPos, tlvByteLength);
						destPos += tlvByteLength;
					}
				}
			}
		}
		this.value = value;
		this.TLV = createTLV(this.tag, this.len, this.value);
	}
	
	/**
	 * Joins tag, length and value in that order, treating a null or empty part as absent.
	 */
	private byte[] createTLV(byte[] tag, byte[] len, byte[] value){
		int tag_len = 0;
		int len_len = 0;
		int value_len = 0;
		if (tag!=null && tag.length>0)
			tag_len = tag.length;
		if (len!=null && len.length>0)
			len_len = len.length;
		if (value!=null && value.length>0)
			value_len = value.length;
		byte[] result = new byte[tag_len + len_len + value_len];
		if (tag_len>0)
			System.arraycopy(tag, 0, result, 0, tag_len);
		if (len_len>0)
			System.arraycopy(len, 0, result, tag_len, len_len);
		if (value_len>0)
			System.arraycopy(value, 0, result, tag_len + len_len, value_len);
		return result;
	}
	
	/**
	 * 根据传入的Tag的Int值，返回Tag的byte数组，若Tag的十六进制文本是奇数位，前补零。例如：
	 * 十六进制文本:be    ->  Byte数组值:0xbe
	 * 十六进制文本:1be   ->  Byte数组值:0x01,0xbe
	 */
	private byte[] parseTag(int intTag) {
		// Example: 0 gives "0", padded to "00", so a single byte 0x00. A negative int gives eight
		// hex digits and so four tag bytes.
		byte[] tag;
		if (Integer.toHexString(intTag).length()%2!=0)
			tag = HexUtils.hexStringToByteArray("0" + Integer.toHexString(intTag));
		else
			tag = HexUtils.hexStringToByteArray(Integer.toHexString(intTag));
		return tag;
	}

	/**
	 * 解析L，只要参数L >= 0 && <= 2147483647，就符合规范。
	 * Length域可能有一个或多个字节，如果第一个字节的高字位是 1，第一个字节的低字位指明了后边还有多少字节表示长度，见下：
	 * 0x00~0x7f
	 * 0x81 80~0xff
	 * 0x82 0100~0xffff
	 * 0x83 010000~0xffffff
	 * 0x84 01000000~0x7fffffff
	 */
	private byte[] parseLength(int length){
		// Example: 200 becomes 0x81 0xC8 and 300 becomes 0x82 0x01 0x2C. A negative length is
		// below 128 and lands in the one-byte branch.
		byte[] actual;
		if (length < 128){
			actual = new byte[1];
			actual[0] = (byte)length;
		} else if (length < 256) {
			actual = new byte[2];
			actual[0] = (byte)(0x81);
			actual[1] = (byte)(length);
		} else if (length < 65536) {
			actual = new byte[3];
			actual[0] = (byte)(0x82);
			actual[1] = (byte)(length >> 8);
			actual[2] = (byte)(length);
		} else if (length < 16777216) {
			actual = new byte[4];
			actual[0] = (byte)(0x83);
			actual[1] = (byte)(length >> 16);
			actual[2] = (byte)(length >> 8);
			actual[3] = (byte)(length);
		} else {
			actual = new byte[5];
			actual[0] = (byte)(0x84);
			actual[1] = (byte)(length >> 24);
			actual[2] = (byte)(length >> 16);
			actual[3] = (byte)(length >> 8);
			actual[4] = (byte)(length);
		}
		return actual;
	}

	public byte[] getTag() {
		return tag;
	}

	public byte[] getL() {
		return len;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * Returns the internal array itself, so a caller that modifies it changes this TLV's encoding.
	 */
	public byte[] getTLV() {
		return TLV;
	}
	
}
