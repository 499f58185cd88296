/*
 * Gathers small static helpers that build strings with StringBuilder and register algorithms on
 * Bouncy Castle ConfigurableProvider or Conscrypt OpenSSLProvider instances, plus a few ASN.1, EC
 * field and XMSS-MT shortcuts. Several helpers both register an entry and start the next string,
 * returning a new or seeded StringBuilder so a caller can chain one registration into the next.
 * The only static state is generalEcAttributes, the attribute map that addTwoEcAlgorithms passes
 * with both of its registrations.
 */
package app.update;

import java.io.IOException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.pqc.crypto.xmss.XMSSMTParameters;
import org.conscrypt.OpenSSLProvider;

public abstract class CryptoProviderUtils {
    // EC's own map is private in bcprov; this holds the same key class and format attributes.
    private static final Map<String, String> generalEcAttributes = new HashMap<>(Map.of("SupportedKeyClasses", "java.security.interfaces.ECPublicKey|java.security.interfaces.ECPrivateKey", "SupportedKeyFormats", "PKCS#8|X.509"));

    /**
     * Appends prefix to buffer in place and registers all of the buffer's text as the value for
     * algorithm; the buffer keeps the appended text afterwards.
     */
    public static void addAlgorithmWithPrefix(StringBuilder buffer, String prefix, ConfigurableProvider provider, String algorithm) {
        buffer.append(prefix);
        provider.addAlgorithm(algorithm, buffer.toString());
    }

    /**
     * Reads the element at index as an octet string and returns its bytes;
     * ASN1OctetString.getInstance throws IllegalArgumentException when the element is of another
     * type.
     */
    public static byte[] getOctetsAt(ASN1Sequence seq, int index) {
        return ASN1OctetString.getInstance(seq.getObjectAt(index)).getOctets();
    }

    /**
     * Plain int addition, so a sum beyond Integer.MAX_VALUE wraps around to a negative value.
     */
    public static int sumFour(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * Appends the exception message to sb in place; a null message is appended as the text null.
     */
    public static String appendMessage(IllegalArgumentException e, StringBuilder sb) {
        sb.append(e.getMessage());
        return sb.toString();
    }

    public static String concatWithInt(String base, int value, String suffix) {
        return new StringBuilder(base).append(value).append(suffix).toString();
    }

    /**
     * The exception is appended through its toString, so the text carries the exception's class
     * name and its message.
     */
    public static String concatWithException(String prefix, IOException e) {
        return new StringBuilder(prefix).append(e).toString();
    }

    public static String concatWithClass(String prefix, Class<?> clazz, String suffix) {
        return new StringBuilder(prefix).append(clazz).append(suffix).toString();
    }

    public static String concatThree(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    /**
     * The returned string does not depend on the registration made just before it.
     */
    public static String addAlgorithmAndConcat(String algorithm, String attributes, ConfigurableProvider provider, String prefix, String base) {
        provider.addAlgorithm(algorithm, attributes);
        return prefix + base;
    }

    public static String concatWithSpec(String prefix, AlgorithmParameterSpec spec) {
        return new StringBuilder(prefix).append(spec).toString();
    }

    public static String concatWithOid(String prefix, ASN1ObjectIdentifier oid) {
        return new StringBuilder(prefix).append(oid).toString();
    }

    public static String concatOidWithSuffix(String prefix, ASN1ObjectIdentifier oid, String suffix) {
        return new StringBuilder(prefix).append(oid).append(suffix).toString();
    }

    /**
     * Appends the key's runtime class as Class.toString renders it, with a class or interface
     * prefix, then suffix.
     */
    public static String appendKeyClass(Key key, StringBuilder sb, String suffix) {
        sb.append(key.getClass());
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTagNo(ASN1TaggedObject obj, StringBuilder sb) {
        sb.append(obj.getTagNo());
        return sb.toString();
    }

    public static String addAlgorithmAndConcatOid(ConfigurableProvider provider, String algorithm, String attributes, String prefix, ASN1ObjectIdentifier oid) {
        provider.addAlgorithm(algorithm, attributes);
        return new StringBuilder(prefix).append(oid).toString();
    }

    /**
     * The argument named attributes is the registration key here, and sb plus foreignAlg is the
     * value. sb keeps the appended text, and the returned builder is new and seeded with suffix
     * for the next entry.
     */
    public static StringBuilder addAlgorithmAndNewBuilder(String foreignAlg, String attributes, String suffix, StringBuilder sb, ConfigurableProvider provider) {
        sb.append(foreignAlg);
        provider.addAlgorithm(attributes, sb.toString());
        return new StringBuilder().append(suffix);
    }

    /**
     * Registers base plus suffix under algorithm and returns a builder already holding prefix.
     */
    public static StringBuilder addAlgorithmConcatPrefix(String base, String suffix, ConfigurableProvider provider, String algorithm, String prefix) {
        provider.addAlgorithm(algorithm, base + suffix);
        return new StringBuilder(prefix);
    }

    public static StringBuilder addTwoAlgorithms(ConfigurableProvider provider, String alg1, String attr1, String alg2, String attr2) {
        provider.addAlgorithm(alg1, attr1);
        provider.addAlgorithm(alg2, attr2);
        return new StringBuilder();
    }

    /**
     * Writes the two entries straight into the provider's property table through put, not through
     * ConfigurableProvider.addAlgorithm.
     */
    public static StringBuilder putTwoEntries(OpenSSLProvider provider, String key1, String val1, String key2, String val2) {
        provider.put(key1, val1);
        provider.put(key2, val2);
        return new StringBuilder();
    }

    /**
     * Both EC algorithms are registered with the shared attribute map, and that same map instance
     * is returned.
     */
    public static Map addTwoEcAlgorithms(String alg1, String attr1, ConfigurableProvider provider, String alg2, String attr2) {
        provider.addAlgorithm(alg1, attr1, generalEcAttributes);
        provider.addAlgorithm(alg2, attr2, generalEcAttributes);
        return generalEcAttributes;
    }

    /**
     * Wraps the collected contents as one DER sequence, adds it to v, and returns an empty vector
     * to collect the next sequence.
     */
    public static ASN1EncodableVector addDerSequence(ASN1EncodableVector contents, ASN1EncodableVector v) {
        v.add(new DERSequence(contents));
        return new ASN1EncodableVector();
    }

    public static ASN1ObjectIdentifier internOid(String oid) {
        // intern returns a canonical instance, so equal identifiers built here can share one
        // object.
        return new ASN1ObjectIdentifier(oid).intern();
    }

    public static ECFieldElement squareAdd(ECFieldElement x, ECFieldElement a, ECFieldElement y) {
        // Computes x squared, plus a, plus y, using the field arithmetic of ECFieldElement.
        return x.square().add(a).add(y);
    }

    /**
     * Builds an XMSS-MT parameter set from num, dig and oid and stores it under key, replacing any
     * earlier entry for that key.
     */
    public static void putXmssParameters(int num, int dig, ASN1ObjectIdentifier oid, HashMap params, Integer key) {
        params.put(key, new XMSSMTParameters(num, dig, oid));
    }

    /**
     * Throws ClassCastException for any non-null argument and returns normally only for null.
     */
    public static void checkNull(Object o) {
        if (o != null) {
            throw new ClassCastException();
        }
    }

    public static void appendAndAddAlgorithm(String prefix, String suffix, String algorithm, StringBuilder sb, ConfigurableProvider provider) {
        sb.append(prefix);
        sb.append(suffix);
        provider.addAlgorithm(algorithm, sb.toString());
    }

    /**
     * Only the first and third strings go through GameFileOps.shellQuote; the second and fourth
     * are appended as given.
     */
    public static void appendEncodedPair(String legacyDir, StringBuilder sb, String modernDir, String modernGame, String legacyGame) {
        sb.append(GameFileOps.shellQuote(legacyDir));
        sb.append(modernDir);
        sb.append(GameFileOps.shellQuote(modernGame));
        sb.append(legacyGame);
    }

    /**
     * Appends both strings to sb and puts all of sb's text under key in the provider's table.
     */
    public static void appendAndPutEntry(StringBuilder sb, String modernBase, String legacyBase, OpenSSLProvider provider, String key) {
        sb.append(modernBase);
        sb.append(legacyBase);
        provider.put(key, sb.toString());
    }
}
