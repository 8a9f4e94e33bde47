/*
 * Compiles XQuery text with Saxon for the pipeline. Every compile and every getConnectorInfo call
 * builds a new Processor, from the configuration file if one was set and otherwise with new
 * Processor(true). compile routes schema imports and module imports through the caller's
 * SaxSourceResolver and wraps the compiled query in Saxon12_3XQueryExpression. Text that declares
 * a library module is first rewritten by modifyQuery into a main module so that it can be compiled
 * on its own.
 */
package com.dalrovio.morganaxproc3.saxon12_3connector;

import com.dalrovio.morganaxproc3.connectors.XQueryConnector;
import com.dalrovio.morganaxproc3.connectors.XQueryException;
import com.dalrovio.morganaxproc3.connectors.XQueryExpression;
import com.dalrovio.morganaxproc3.connectors.XSLTException;
import com.dalrovio.morganaxproc3.morganapkg.MorganaPKG;
import com.dalrovio.morganaxproc3.runtime.SaxSourceResolver;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ModuleURIResolver;
import net.sf.saxon.lib.SchemaURIResolver;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.SchemaManager;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.trans.XPathException;

public class Saxon12_3XQueryConnector extends XQueryConnector {
  
  /**
   * A null value means that no configuration file is used.
   */
  private URI theConfig;
  
  public String getConnectorInfo() throws XSLTException {
    Processor proc = this.makeProcessor();
    
    // The version is checked before the description string is built.
    Saxon12_3Core.checkSaxonVersion(proc.getSaxonProductVersion());
    return "Using Saxon-" + proc.getSaxonEdition() + " " + proc.getSaxonProductVersion() + ". XSLT and XQuery processor developed by Saxonica Limited";
  }

  /**
   * A configuration file that cannot be loaded is reported with its URI and the exception class.
   */
  private Processor makeProcessor() throws XSLTException {
    java.net.URI config = this.theConfig;
    if (config == null) {
      return new Processor(true);
    } else {
      try {
        return new Processor(new StreamSource(new File(config)));
      } catch (Exception ex) {
        throw new XSLTException("Unable to initialize Saxon with config from '" + config.toString() + "': " + ex.getMessage() + " [" + ex.getClass().getName() +"]");
      }
    }    
  }
  
  public void setConfiguration(URI config) {
    this.theConfig = config;
  }
  
  public KnownXQueryVersion getDefaultVersion(){
    return KnownXQueryVersion.XQUERY_3_1;
  }
  
  public boolean isSupportedVersion(KnownXQueryVersion requestedVersion){
    // A null request counts as the default version, 3.1.
    if (requestedVersion == null || KnownXQueryVersion.XQUERY_3_1 == requestedVersion){
      return true;
    } else {
      return false;
    }
  }
  
  public XQueryExpression compile(String orgQueryExpression, URI uri, String version, SaxSourceResolver resolver) throws XQueryException{
    Processor processor = null;
    try {
      processor = this.makeProcessor();
    } catch (Exception ex) {
      throw new XQueryException(ex.getMessage());  
    }
    String queryExpression = orgQueryExpression;
    // This is a cheap pre-check anywhere in the text; modifyQuery only rewrites when the
    // declaration actually opens the module after an optional version declaration.
    if (queryExpression.contains("module namespace")) {
      queryExpression = modifyQuery(queryExpression.trim());
    }
    SchemaManager schemaManager = processor.getSchemaManager();
    // A schema resolver is installed only when the processor is schema-aware.
    if (schemaManager != null && processor.isSchemaAware()) {
      schemaManager.setSchemaURIResolver(new SchemaURIResolver(){
        @Override
        public Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException {
          List<Source> result = new ArrayList<Source>();
          // Each location is looked up in the XMLSCHEMA URI space; locations that fail or resolve
          // to null are skipped, and null is returned when none resolve.
          for (String loc : locations) {
            try {
              Source source = resolver.resolveSource(loc, baseURI, MorganaPKG.UriSpaces.XMLSCHEMA);
              if (source != null) {
                result.add(source);              
              }
            } catch (Exception ex) {              
            }
          }
          if (result.size() != 0) {
            return result.toArray(new Source[0]);
          } else {
            return null;
          }          
        }
        @Override
        public void setConfiguration(Configuration configuration) {
          
        }
      });
    }
    XQueryCompiler compiler = processor.newXQueryCompiler();
    compiler.setBaseURI(uri);
    compiler.setSchemaAware(processor.isSchemaAware());
    // An unsupported version string becomes an XQueryException.
    try {
      compiler.setLanguageVersion(version);
    } catch (IllegalArgumentException ex) {
      throw new XQueryException(ex.getMessage());  
    }
    
    SaxonErrorListener errorListener = new SaxonErrorListener();
    compiler.setErrorListener(errorListener);
    compiler.setModuleURIResolver(new ModuleURIResolver(){
      public StreamSource[] resolve(String moduleURI, String baseURI, String[] locations) throws XPathException {
        try {
          List<StreamSource> resolvedSources = new ArrayList<StreamSource>();
          for (String loc : locations) {
            Source source = resolver.resolveSource(loc, baseURI, MorganaPKG.UriSpaces.XQUERY);
            // Only StreamSource results are used for modules; other Source kinds are dropped, and
            // null is returned when none remain.
            if (source != null && source instanceof StreamSource) {
              resolvedSources.add((StreamSource)source);
            }
          }
          if (resolvedSources.size() == 0) {
            return null;
          } else {
            return resolvedSources.toArray(new StreamSource[0]);
          }
        } catch (Exception ex) {
          throw new XPathException(ex.getMessage() + " [" + ex.getClass().getName() +"]");
        } 
      }
    });
    try {
      return new Saxon12_3XQueryExpression(compiler.compile(queryExpression));
    } catch (SaxonApiException ex) {
      // The compile error is reported through the collected listener text rather than the
      // exception's own message.
      throw new XQueryException(errorListener.toString());
    }
  }
  
  // Turns a library module into a main module: "module namespace" becomes "declare namespace" and a dummy body is appended
  private final String modifyQuery(String orgQuery) {
    // Example: "xquery version \"3.1\"; module namespace m=\"urn:m\"; ..." keeps the version
    // declaration. "module" is replaced through substring(6), since that word is six characters
    // long, which yields "declare namespace m=...", and "42" is appended as the query body. Text
    // that starts with "xquery" but has no semicolon is returned unchanged.
    String versionDecl = "";
    String result = "";
    if (orgQuery.startsWith("xquery")) {
      int pos = orgQuery.indexOf(";");
      if (pos == -1) {
        return orgQuery;
      }
      versionDecl = orgQuery.substring(0,pos);
      result = orgQuery.substring(pos+1).trim();
    } else {
      result = orgQuery;
    }
    // The text after the version declaration must begin with the module declaration; anything else
    // returns the input unchanged.
    if (result.startsWith("module namespace")) {
      return (versionDecl.isEmpty() ? "" : versionDecl + ";\n") + "declare" + result.substring(6) + "42";
    } else {
      return orgQuery;
    }
  }
}
