/*
 * Models a tree of tag-length-value records in which the tag and the length are each written as an
 * unsigned 16-bit field through ByteArray, so every header is four bytes. A leaf holds raw value
 * bytes, while a node with a non-null children list is encoded as its children's encodings placed
 * one after another. Each encode method first runs calcLength so the stored length fields match
 * the current tree. Decoding reads one header and its value, then, for tags that isDirectory
 * accepts, parses that value again into child nodes. findByTag and the by-tag helpers search the
 * tree depth first.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa;

import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;
import com.zenletra.sdk.util.ByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TLV {	
    public static final int UINT16_MIN = 0;
    /**
     * Upper bound for both tag and length; setTag and setLength reject anything outside 0 to this
     * value.
     */
    public static final int UNIT16_MAX = (1 << 16) - 1;
    
    int tag;
    /**
     * Size of the value in bytes, not counting the four header bytes; calcLength rewrites it and
     * decode overwrites it.
     */
    int length;
    byte[] value;
    
    /**
     * When non-null, calcLength and encoding use the children and ignore value.
     */
    List<TLV> children;
    
    public TLV() {
    }
    
    public TLV(int tag) {
        setTag(tag);
    }
    
    /**
     * Stores tag and length as given, without the range checks that setTag and setLength apply.
     */
    public TLV(int tag, int length) {
        this.tag = tag;
        this.length = length;
    }

    public int getTag() {
        return tag;
    }

    /**
     * set TLV's tag
     * @param tag , 0~65535
     * @throws IllegalArgumentException tag is not UINT16
     */
    public void setTag(int tag) {
    	if (tag < UINT16_MIN || tag > UNIT16_MAX) {
        	throw new IllegalArgumentException("Tag should be a unsigned int 16, range 0~65535");
    	}
        this.tag = tag;
    }

    public int getLength() {
        return length;
    }

    /**
     * set TLV's length
     * @param length , range 0~65535
     * @throws IllegalArgumentException length is not UINT16
     */
    public void setLength(int length) {
    	if (length < UINT16_MIN || length > UNIT16_MAX) {
        	throw new IllegalArgumentException("Length should be a unsigned int 16, range 0~65535");
    	}
        this.length = length;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
    
    public void setValue(byte value) {
        this.value = new byte[1];
        this.value[0] = value;
    }
    
    public void setValueUINT16(int value) {
        this.value = new byte[2];
        ByteArray array = ByteArray.wrap(this.value);
        array.writeUINT16(value);
    }
    
    public void setValue(String value) {
    	try {
	        byte[] valueBytes = value.getBytes("UTF-8");
	        setValue(valueBytes);
    	} catch (Exception e) {
    		// ignore
    	}
    }
    
    public List<TLV> getChildren() {
        return children;
    }

    public void setChildren(List<TLV> children) {
        this.children = children;
    }
    
    /**
     * Pre-order search: this node is checked first, then each child's subtree in list order, so
     * the first match wins when tags repeat. Returns null if nothing in the subtree matches.
     */
    public TLV findByTag(int tag) {
        if (this.tag == tag) {
            return this;
        }
        
        if (children != null) {
            for (TLV child : children) {
                TLV destChild = child.findByTag(tag);
                if (destChild != null) {
                    return destChild;
                }
            }
        }
        return null;
    }
    
    public byte[] getValueByTag(int tag) {
        TLV destChild = findByTag(tag);
        if (destChild != null) {
            return destChild.getValue();
        } else {
            return null;
        }
    }
    
    /**
     * Changes only the first matching node, and its length stays as it was until the next
     * calcLength. Returns whether a node was found.
     */
    public boolean setValueByTag(int tag, byte[] value) {
        TLV destChild = findByTag(tag);
        if (destChild != null) {
            destChild.setValue(value);
        }
        return destChild != null;
    }
    
    public boolean setValueByTag(int tag, String value) throws Exception {
    	return setValueByTag(tag, value.getBytes("UTF-8"));
    }
    
    /**
     * Returns the full encoded size including this node's header, and stores the size without the
     * header in length, recursing into children. Example: a leaf with a 3-byte value returns 7 and
     * sets length 3; a parent of two such leaves returns 4 + 14 = 18 and sets length 14.
     */
    public int calcLength() {
        int length = 4;
        
        if (children == null) {
            if (value != null) {
                 length += value.length;
            }
            // A null value gives length 0. setLength throws IllegalArgumentException when a value,
            // or below the children together, exceed 65535 bytes.
            setLength( length - 4);
            
            return length;
        }
        
        int childrenLength = 0;
        for (TLV child : children) {
            childrenLength += child.calcLength();
        }
        length += childrenLength;
        setLength(childrenLength);
        
        return length;
    }
    
    public byte[] encode() {
        calcLength();
        
        byte[] encodedBytes = new byte[4 + length];
        ByteArray array = new ByteArray(encodedBytes);
        encode(array);
        return encodedBytes;
    }
    
    public byte[] encodeValue() {
        calcLength();
        
        // Like encode but without this node's own header: the buffer holds only the children's
        // full encodings or the raw value.
        byte[] encodedBytes = new byte[length];
        ByteArray array = new ByteArray(encodedBytes);
        encodeValue(array);
        return encodedBytes;
    }
    
    /**
     * Writes into a shared ByteArray so that each child is appended to its parent's buffer in
     * order. calcLength runs again here because child nodes enter through this method.
     */
    protected void encode(ByteArray array) {        
        calcLength();
        
        array.writeUINT16(tag);
        array.writeUINT16(length);
        
        if (children != null) {
            for (TLV child : children) {
                child.encode(array);
            }
        } else {
            if (value != null) {
                array.write(value, value.length);
            }
        }		
    }
    
    protected void encodeValue(ByteArray array) {      
        calcLength();
        
        if (children != null) {
            for (TLV child : children) {
                child.encode(array);
            }
        } else {
            if (value != null) {
                array.write(value, value.length);
            }
        }		
    }
    
    /**
     * Any failure, such as input shorter than its declared length, has its stack trace printed and
     * is rethrown as a TLVException.
     */
    public void decode(byte[] tlvBytes) throws TLVException {
        try {
            ByteArray array = new ByteArray(tlvBytes);
            decode(array);
        } catch (Exception e) {
            e.printStackTrace();
            throw new TLVException(e);
        }

    }
    
    /**
     * Leaves the ByteArray just past this record so a caller can loop over siblings. The raw value
     * is kept even when it is also parsed into children.
     */
    public void decode(ByteArray tlvByteArray) throws TLVException {
        try {
            tag = tlvByteArray.readUINT16();
            this.length = tlvByteArray.readUINT16();
            value = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                value[i] = tlvByteArray.readByte();
            }
            this.decodeValueIntoChildren();
        } catch (Exception e) {
            e.printStackTrace();
            throw new TLVException(e);
        }
    }
    
    /**
     * Reuses and clears any existing children list. Reading stops when ByteArray.end() reports the
     * value used up, so the value must hold only whole child records. Each child's decode calls
     * back into this method, so nested directory tags are expanded at any depth.
     */
    public void decodeValueIntoChildren() throws TLVException {
        if (!isDirectory()) {
            return;
        }
        try {
            ByteArray valueArray = new ByteArray(value);
            if (children == null) {
                children = new ArrayList<TLV>();
            } else {
                children.clear();
            }
            while (!valueArray.end()) {
                TLV child = new TLV();
                child.decode(valueArray);
                children.add(child);
            }
        } catch (Exception e) {
            throw new TLVException(e);
        }
    }
    
    public boolean isDirectory() {
    	// tags up to 0x8000 carry nested TLVs as their value
    	return tag <= 32768;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((children == null) ? 0 : children.hashCode());
        result = prime * result + length;
        result = prime * result + tag;
        result = prime * result + Arrays.hashCode(value);
        return result;
    }

    /**
     * Compares children recursively, then length, tag and value contents. Because length is stored
     * and not derived, two trees with the same content can compare unequal until calcLength has
     * run on both.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TLV other = (TLV) obj;
        if (children == null) {
            if (other.children != null)
                return false;
        } else if (!children.equals(other.children))
            return false;
        if (length != other.length)
            return false;
        if (tag != other.tag)
            return false;
        if (!Arrays.equals(value, other.value))
            return false;
        return true;
    }
    
    @Override
    public String toString() {
        return "TLV [tag=" + tag + ", length=" + length + ", value="
                + Arrays.toString(value) + ", children=" + children + "]";
    }

}
