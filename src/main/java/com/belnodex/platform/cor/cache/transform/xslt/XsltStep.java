/*
 * Runs an XSLT transformation as a chain step, turning a fixed XML file into the file named by the
 * incoming state. Before compiling, the stylesheet text is read and the given variables are
 * inserted as xsl:variable elements after its opening tag. The edited text is then parsed from
 * memory. Both inputs are parsed by a namespace-aware SAX reader with external entities and
 * external DTD loading turned off. Configuration and transformation errors become an
 * AuthException, which transform reports to the context's error handler instead of passing the
 * state on.
 */
package com.belnodex.platform.cor.cache.transform.xslt;

import com.belnodex.platform.cor.cache.ProcessingState;
import com.belnodex.platform.cor.cache.ProcessingStep;
import com.belnodex.platform.cor.context.RequestContext;
import com.belnodex.platform.errors.AuthException;
import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XsltStep extends ProcessingStep {

    private File xmlFile;

    private File xsltFile;

    /**
     * Optional; when null, the factory keeps its default resolver.
     */
    private URIResolver uriResolver;

    /**
     * Names and values for the xsl:variable elements; may be null for none.
     */
    private Map<String, String> variables;

    @Override
    public void process(Object input, RequestContext context) {
        transform((ProcessingState) input, context);
    }

    public XsltStep(File xmlFile, File xsltFile, URIResolver uriResolver,
                    Map<String, String> variables) {
        this.xmlFile = xmlFile;
        this.xsltFile = xsltFile;
        this.uriResolver = uriResolver;
        this.variables = variables;
    }

   /**
    * The stylesheet's text with the variables inserted right after the opening stylesheet tag;
    * the file itself is left as it is.
    */
   private String applyVariables(File stylesheetFile) throws IOException {
        String xsltData = FsUtils.readTextFile(stylesheetFile.getAbsolutePath());
        // The text must contain an opening xsl:stylesheet tag; the declaration runs from it to the
        // first closing angle bracket after it.
        int index = xsltData.indexOf("<xsl:stylesheet");
        int closingIndex = xsltData.indexOf(">", index);
        String declaration = xsltData.substring(index, closingIndex + 1);

        // Example: for a declaration of version 1.0, the variables follow its closing bracket and
        // so become the stylesheet's first top-level children.
        xsltData = xsltData.replace(declaration, declaration + buildVariablesXml());

        return xsltData;
    }

    /**
     * Example: {a: "x<y"} yields a newline, a tab and <xsl:variable
     * name="a">x&lt;y</xsl:variable>.
     */
    private String buildVariablesXml() {
        StringBuilder xmlVariables = new StringBuilder("");
        if (variables != null) {
            Iterator<String> keysIterator = variables.keySet().iterator();
            while (keysIterator.hasNext()) {
                // Each variable starts on its own line, indented by a tab.
                xmlVariables.append("\n\t");
                String key = keysIterator.next();
                String value = variables.get(key);
                xmlVariables.append("<xsl:variable name=\"").append(escapeXml(key)).append("\">")
                        .append(escapeXml(value)).append("</xsl:variable>");
            }
        }

        return xmlVariables.toString();
    }

    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static SAXSource createSource(File file) throws TransformerConfigurationException {
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            // If the reader does not support one of these features, the SAXException is logged and
            // the reader is used with that feature left as it was.
            disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
            disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(reader, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            // The file URI serves as system id, from which the parser opens the file.
            return new SAXSource(reader, new InputSource(file.toURI().toString()));
        } catch (ParserConfigurationException e) {
            throw new TransformerConfigurationException(e);
        } catch (SAXException e) {
            throw new TransformerConfigurationException(e);
        }
    }

    private static void disableFeature(XMLReader reader, String feature) {
        try {
            reader.setFeature(feature, false);
        } catch (SAXException e) {
            Logger.logException("TAG_COR_PROCESSING", e);
        }
    }

    public void transform(ProcessingState content, RequestContext context) {
        try {
            runTransform(xsltFile.getAbsolutePath(), xmlFile.getAbsolutePath(), content.getFile()
                    .getAbsolutePath());
            // Only reached when runTransform returns normally, including when an input file is
            // missing and nothing was written.
            passToNext((Object) content, context);
        } catch (AuthException e) {
            // On failure the state is not passed on, so later steps of the chain do not run.
            context.getErrorHandler().logError(getClassName(), e.getMessage(), e);
        }
    }

    public void runTransform(String xsltPath, String xmlPath, String resultPath)
            throws AuthException {
        File xmlFile = new File(xmlPath);
        File xsltFile = new File(xsltPath);

        // When either input file is missing, no transform runs and no exception is thrown.
        if (xmlFile.exists() && xsltFile.exists()) {
            TransformerFactory factory = TransformerFactory.newInstance();
            // Each warning, error or fatal error is logged and not rethrown from the listener.
            factory.setErrorListener(new ErrorListener() {
                @Override
                public void warning(TransformerException exception)
                        throws TransformerException {
                    Logger.logException("TAG_COR_PROCESSING", exception);
                }

                @Override
                public void error(TransformerException exception)
                        throws TransformerException {
                    Logger.logException("TAG_COR_PROCESSING", exception);
                }

                @Override
                public void fatalError(TransformerException exception)
                        throws TransformerException {
                    Logger.logException("TAG_COR_PROCESSING", exception);
                }
            });
            if (uriResolver != null) {
                factory.setURIResolver(uriResolver);
            }

            try {
                SAXSource in = createSource(xmlFile);
                SAXSource stylesheet = createSource(xsltFile);
                // The stylesheet is read with the variables from memory, its URI kept for relative
                // references, so the stored template stays as downloaded for other pages and runs.
                stylesheet.getInputSource().setCharacterStream(new StringReader(applyVariables(xsltFile)));
                Transformer transformer = factory.newTransformer(stylesheet);
                File file = new File(resultPath);
                // The output goes to the file named by resultPath, which transform takes from the
                // incoming state.
                transformer.transform(in, new StreamResult(file));

            } catch (TransformerConfigurationException e) {
                throw new AuthException(e);
            } catch (TransformerException e) {
                throw new AuthException(e);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.debug("TAG_COR_PROCESSING", "XML DATA FILE AND XSLT DATA FILE ALREADY DOWNLOADED");
        }
    }
}
