/*
 * Static helpers that build strings with StringBuilder, register algorithm entries and key-info
 * converters on a Bouncy Castle provider, and read fields out of ASN.1 sequences. Several helpers
 * append to a caller's builder, register the result and then return a fresh builder seeded with
 * the next prefix. A caller can therefore chain one registration after another with no state
 * between calls. The message helpers mutate the builder they are given, so the caller's builder
 * also holds the returned text.
 */
package app.update;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pqc.jcajce.provider.snova.SnovaKeyFactorySpi;
import org.bouncycastle.pqc.jcajce.provider.sphincsplus.SPHINCSPlusKeyFactorySpi;
import org.bouncycastle.util.Arrays;

public abstract class ProviderUtils {
    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    /**
     * Appends the OID's dotted form to prefix and registers that text as a key: prefix "X." with
     * OID 1.2.3 registers "X.1.2.3" mapped to algorithm. The returned builder starts with
     * nextPrefix, ready for the next entry.
     */
    public static StringBuilder registerAlgorithmOid(StringBuilder prefix, String algorithm, ConfigurableProvider provider, String nextPrefix, ASN1ObjectIdentifier oid) {
        prefix.append(oid);
        provider.addAlgorithm(prefix.toString(), algorithm);
        return new StringBuilder(nextPrefix);
    }

    public static void registerSphincsPlusKeyInfo(BouncyCastleProvider provider, ASN1ObjectIdentifier oid) {
        provider.addKeyInfoConverter(oid, new SPHINCSPlusKeyFactorySpi());
    }

    /**
     * Throws IllegalArgumentException if the element is not an ASN.1 integer, and
     * ArithmeticException from intValueExact if it does not fit in an int.
     */
    public static int getIntAt(ASN1Sequence sequence, int index) {
        return ASN1Integer.getInstance(sequence.getObjectAt(index)).intValueExact();
    }

    /**
     * Computes first*second+base+increment in long arithmetic, for example 3*4+5+1 = 18; overflow
     * wraps silently.
     */
    public static long mulAdd(long first, long second, long base, long increment) {
        return first * second + base + increment;
    }

    public static String appendInt(int value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    /**
     * A null message is appended as the text "null".
     */
    public static String appendIoMessage(IOException e, StringBuilder builder) {
        builder.append(e.getMessage());
        return builder.toString();
    }

    public static String appendExceptionString(Exception e, StringBuilder builder) {
        builder.append(e.toString());
        return builder.toString();
    }

    public static String concatClassName(Object value, String prefix) {
        return prefix.concat(value.getClass().getName());
    }

    public static String concatException(String prefix, Exception error) {
        return new StringBuilder(prefix).append(error).toString();
    }

    public static String joinStrings(String first, String second) {
        return first + second;
    }

    public static String concatParamClassName(String prefix, CipherParameters params) {
        return prefix.concat(params.getClass().getName());
    }

    public static String appendIntAndString(StringBuilder builder, int value, String tail) {
        builder.append(value);
        builder.append(tail);
        return builder.toString();
    }

    public static String appendTwoStrings(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendSecurityMessage(GeneralSecurityException e, StringBuilder builder) {
        builder.append(e.getMessage());
        return builder.toString();
    }

    /**
     * Appends Class.toString(), which puts "class " or "interface " before the name, unlike the
     * getName() used by concatClassName.
     */
    public static String appendKeySpecClass(KeySpec spec, StringBuilder builder, String suffix) {
        builder.append(spec.getClass());
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendSequenceSize(ASN1Sequence seq, StringBuilder builder) {
        builder.append(seq.size());
        return builder.toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderWith(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * The builder's text, alg followed by suffix, is the registered value, and the value argument
     * is used as the key.
     */
    public static StringBuilder addAlgorithmAndReset(String alg, String suffix, String value, StringBuilder builder, ConfigurableProvider provider) {
        builder.append(alg);
        builder.append(suffix);
        provider.addAlgorithm(value, builder.toString());
        return new StringBuilder();
    }

    /**
     * Registers alg under the OID with suffix appended to the caller's builder as the class name,
     * then hands back an empty builder.
     */
    public static StringBuilder addOidAlgorithmAndReset(StringBuilder builder, String suffix, ConfigurableProvider provider, String alg, ASN1ObjectIdentifier oid) {
        builder.append(suffix);
        provider.addAlgorithm(alg, oid, builder.toString());
        return new StringBuilder();
    }

    /**
     * Registers builder+oid as the key for alg, and starts the next builder with suffix.
     */
    public static StringBuilder addOidAlgorithmWithSuffix(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String alg, String suffix) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), alg);
        return new StringBuilder().append(suffix);
    }

    public static StringBuilder addAlgorithmWithBuilder(ConfigurableProvider provider, String alg, String value, String suffix) {
        provider.addAlgorithm(alg, value);
        return new StringBuilder(suffix);
    }

    public static StringBuilder addOidAlgorithmWithBuilder(ConfigurableProvider provider, String alg, String alias, String suffix, ASN1ObjectIdentifier oid) {
        provider.addAlgorithm(alg, oid, alias);
        return new StringBuilder().append(suffix);
    }

    public static void addOidAlgorithm(StringBuilder builder, ASN1ObjectIdentifier oid, ConfigurableProvider provider, String alg) {
        builder.append(oid);
        provider.addAlgorithm(builder.toString(), alg);
    }

    /**
     * prefix and suffix are joined to form the class name registered under alg and the OID.
     */
    public static void addConcatOidAlgorithm(ConfigurableProvider provider, String prefix, String suffix, String alg, ASN1ObjectIdentifier oid) {
        provider.addAlgorithm(alg, oid, prefix + suffix);
    }

    public static void registerSnovaKeyInfo(BouncyCastleProvider provider, ASN1ObjectIdentifier oid) {
        provider.addKeyInfoConverter(oid, new SnovaKeyFactorySpi());
    }

    /**
     * Returns a copy, so changing the result does not touch the octets held by the sequence
     * element.
     */
    public static byte[] getOctetCopyAt(ASN1Sequence sequence, int index) {
        return Arrays.clone(ASN1OctetString.getInstance(sequence.getObjectAt(index)).getOctets());
    }

    public static String appendMessage(Exception error, StringBuilder builder) {
        builder.append(error.getMessage());
        return builder.toString();
    }
}
