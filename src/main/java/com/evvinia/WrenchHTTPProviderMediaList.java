package com.evvinia;

import com.evvinia.common.NotObfuscated;
import com.wowza.util.HTTPUtils;
import com.wowza.wms.application.IApplication;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.application.WMSProperties;
import com.wowza.wms.http.HTTPCrossdomainHandler;
import com.wowza.wms.http.HTTProvider2Base;
import com.wowza.wms.http.IHTTPRequest;
import com.wowza.wms.http.IHTTPResponse;
import com.wowza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.wowza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.medialist.MediaList;
import com.wowza.wms.medialist.MediaListRendition;
import com.wowza.wms.medialist.MediaListSegment;
import com.wowza.wms.util.MediaListUtils;
import com.wowza.wms.util.ModuleUtils;
import com.wowza.wms.vhost.HostPort;
import com.wowza.wms.vhost.IVHost;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Serves a media list as f4m, JW Player SMIL, JW Player RSS or plain SMIL. Every request that
 * cannot be resolved ends in a 404 with no body.
 */
public class WrenchHTTPProviderMediaList extends HTTProvider2Base implements NotObfuscated{
	/**
	 * Needs the vhost and properties, which onBind and setProperties forward to it.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
    private WMSLogger logger = WMSLoggerFactory.getLogger(WrenchHTTPProviderMediaList.class);
    
	@Override
	public void onBind(IVHost vhost, HostPort hostPort) {
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties props) {
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
    	// When authentication fails, nothing more is written here.
    	if (!doHTTPAuthentication(vhost, req, resp))
    		return;
    	
    	String respout = null;
    	// Used for every format, RSS included.
    	String respmime = "text/xml";
    	String queryString = req.getQueryString();
    	// Without a query string the request gets a 404, even a crossdomain.xml request.
    	if (queryString == null)
    	{
    		logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Query string missing");
    	}
    	else
    	{
        	Map<String, String> params = HTTPUtils.splitQueryStr(queryString);
        	
    		String streamName = null;
    		String appInstancePath = null;
    		String format = "smil";
    		// Defaults that the domain and protocol query parameters override; domain starts as
    		// the Host header.
    		String domain = req.getHeader("host");
    		String protocol = "rtmp";
    		// The request path; without it nothing is resolved and the answer is 404.
    		String contextStr = req.getHeader("context");
    		if (contextStr != null)
    		{
    			// Matches crossdomain.xml anywhere in the path and hands the whole response to the
    			// cross-domain handler.
    			if (contextStr.indexOf("crossdomain.xml") >= 0)
    			{
    				logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: crossdomain.xml request");
    				crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
    				return;
    			}
    			
    			// The query part is dropped before decoding so suffix matching sees only the path.
    			int qpos = contextStr.indexOf("?");
    			if(qpos >= 0)
    				contextStr = contextStr.substring(0, qpos);
    			
    			String contextStrDecoded = HTTPStreamerUtils.urlDecode(contextStr);
    			// Query parameters set the defaults; a dynamic streaming path below replaces
    			// streamname and application.
    			if (params.get("streamname") != null)
    				streamName = params.get("streamname");
    			if (params.get("format") != null)
    				format = params.get("format");
    			if (params.get("application") != null)
    				appInstancePath = params.get("application");
                if (params.get("protocol") != null)
            		protocol = params.get("protocol");
                if (params.get("domain") != null)
                	domain = params.get("domain");
                
                // build queryStr to pass to f4m,smil generate below
                String queryStr = "";
                // If any parameter outside these five is present, the whole query, known ones
                // included, is reassembled, XML-escaped and appended after "?" to the base URLs;
                // otherwise nothing is appended. Escaping turns & into &amp; inside the XML.
                Set<String> knownParams = new HashSet<>();
                knownParams.add("streamname");
                knownParams.add("format");
                knownParams.add("application");
                knownParams.add("protocol");
                knownParams.add("domain");
                for (Map.Entry<String,String> entry : params.entrySet())
                {
                	if (!knownParams.contains(entry.getKey()))
                		queryStr="?"+StringEscapeUtils.escapeXml(HTTPUtils.assembleQueryStr(params, true));
                }
                
    			boolean isDynamicStreaming = false;
    			// The path suffix wins over the format parameter and also makes the stream and
    			// application come from the path.
    			if (contextStrDecoded.endsWith("jwplayer.rss"))
    			{
    				isDynamicStreaming = true;
    				format = "rss.jwplayer";
    			}                    			
    			else if (contextStrDecoded.endsWith("jwplayer.smil"))
    			{
    				isDynamicStreaming = true;
    				format = "smil.jwplayer";
    			}                    			
    			else if (contextStrDecoded.endsWith("medialist.smil"))
    			{
    				isDynamicStreaming = true;
    				format = "smil";
    			}                    			
    			else if (contextStrDecoded.endsWith("manifest-rtmp.f4m"))
    			{
    				isDynamicStreaming = true;
    				format = "f4m.rtmp";
    			}
    			
    			if (isDynamicStreaming)
    			{
    				// The application path built from it always has the form app/instance.
    				CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(contextStrDecoded, true);
    				if (cupertinoStreamingURL != null)
    				{
	    				streamName = cupertinoStreamingURL.getStreamName();
	    				appInstancePath = cupertinoStreamingURL.getAppName()+"/"+cupertinoStreamingURL.getAppInstanceName();
    				}
    			}
    			
    			// Both names are required; otherwise the answer is 404.
    			if (streamName == null)
    				logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Streamname not specified");
    			else if (appInstancePath == null)
    				logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application name not specified");
    			else
    			{
	    			String appName = appInstancePath;
	    			// Used when the path has no slash after the first character; e.g. "live/inst1"
	    			// gives app "live" and instance "inst1", and "live/a/b" gives instance "a/b".
	    			String instanceName = "_definst_";
	    			
	    			// override the appname and appinstance
	    			int sepPos = appName.indexOf("/");
	    			if (sepPos > 0)
	    			{
	    				instanceName = appName.substring(sepPos+1);
	    				appName = appName.substring(0, sepPos);
	    			}
	    			
	            	IApplication app = vhost.getApplication(appName);
	            	if (app == null)
	            	{
	            		logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application could not be loaded: "+appName);
	            	}
	            	else
	            	{
	                	IApplicationInstance appInstance = app.getAppInstance(instanceName);
	                	if (appInstance == null)
	                	{
	                		logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Application instance could not be loaded: "+appName+"/"+instanceName);
	                	}
	                	else
	                	{
				        	// it's a dynamic streaming request, pick the streamType
	                		String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, "smil");
							// Index 0 is the name to load and index 1 the stream type, with smil
							// as the default type.
							String filePlayName = streamDecode[0];
							String streamType = streamDecode[1];
							
	                		MediaList medialist = null;
	                		// content type 2 is a media list
	                		if (appInstance.getMediaReaderContentType(streamType) != 2)
	                		{
	    						logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: Stream is not a MediaList: "+appName+"/"+instanceName+"/"+streamType+":"+filePlayName);
	                		}
	                		else
	                		{
	                			medialist = MediaListUtils.parseMediaList(appInstance, filePlayName, streamType, null);
	                			if (medialist == null)
	                			{
	        						logger.warn("WrenchHTTPProviderMediaList.onHTTPRequest: MediaList not found: "+appName+"/"+instanceName+"/"+streamType+":"+filePlayName);
	                			}
	                			else
	                			{
			                		// Compared case-insensitively; any unrecognized format falls
			                		// through to plain SMIL.
			                		if (format.equalsIgnoreCase("f4m.rtmp"))
			        				{
			                			StringBuffer f4m = new StringBuffer();
			                			
			                			f4m.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			                			f4m.append("<manifest xmlns=\"http://ns.adobe.com/f4m/1.0\">");
			                			f4m.append("\t<id>"+StringEscapeUtils.escapeXml(filePlayName)+"</id>");
			                			f4m.append("\t<mimeType>video/mp4</mimeType>");
			                			f4m.append("\t<streamType>live</streamType>");
			                        	f4m.append("\t<deliveryType>streaming</deliveryType>");
			                			f4m.append("\t<baseURL>"+StringEscapeUtils.escapeXml(protocol)+"://"+StringEscapeUtils.escapeXml(domain)+"/"+StringEscapeUtils.escapeXml(appName)+"/"+StringEscapeUtils.escapeXml(instanceName)+queryStr+"</baseURL>");
			                			
			                			// Only the first segment's renditions are listed; with no
			                			// segment the manifest has no media entries.
			                			MediaListSegment firstSegment = medialist.getFirstSegment();
			                			if (firstSegment != null)
			                			{
			                				List<MediaListRendition> renditions = firstSegment.getRenditions();
			                            	for(MediaListRendition rendition:renditions)
			                            	{
			                            		String name = "";
			                            		if(rendition.getName() != null)
			                            			name = " url=\""+rendition.getName()+"\"";
			                            		
			                            		String width = "";
			                            		String height = "";
			                            		// Width and height attributes are left out when 0 or
			                            		// less.
			                            		if(rendition.getWidth() > 0)
			                            			width = " width=\""+rendition.getWidth()+"\"";
			                            		if(rendition.getHeight() > 0)
			                            			height = " height=\""+rendition.getHeight()+"\"";
			                            		
			                            		String bitrate = "";
			                            		// Divided by 1000 with integer truncation, e.g.
			                            		// 1500999 becomes 1500; the JW Player SMIL below
			                            		// writes system-bitrate undivided.
			                            		if (rendition.getBitrateTotal() > 0)
			                            			bitrate = " bitrate=\""+(rendition.getBitrateTotal()/1000)+"\"";
			                            		
			                            		f4m.append("\t<media"+name+bitrate+width+height+"/>");
			                            	}
			                			}
			                			f4m.append("</manifest>");
			                			
			                			respout = f4m.toString();
			        				}
			                		else if (format.equalsIgnoreCase("smil.jwplayer"))
			        				{
			                			StringBuffer smil = new StringBuffer();
			                			
			                			smil.append("<smil>\n");
			                			smil.append("\t<head>\n");
			                			smil.append("\t\t<meta base=\""+StringEscapeUtils.escapeXml(protocol)+"://"+StringEscapeUtils.escapeXml(domain)+"/"+StringEscapeUtils.escapeXml(appName)+"/"+StringEscapeUtils.escapeXml(instanceName)+queryStr+"\" />\n");
			                			smil.append("\t</head>\n");
			                			smil.append("\t<body>\n");
			                			smil.append("\t\t<switch>\n");
			                			
			                			MediaListSegment firstSegment = medialist.getFirstSegment();
			                			if (firstSegment != null)
			                			{
				                			List<MediaListRendition> renditions = firstSegment.getRenditions();
			                            	for(MediaListRendition rendition:renditions)
			                            	{
			                            		if (rendition.getType() == MediaListRendition.TYPE_AUDIO)
			                            			continue;
			                            		
			                            		String name = "";
			                            		if(rendition.getName() != null)
			                            			name = " src=\""+rendition.getName()+"\"";
			                            		
			                            		String width = "";
			                            		String height = "";
			                            		if(rendition.getWidth() > 0)
			                            			width = " width=\""+rendition.getWidth()+"\"";
			                            		if(rendition.getHeight() > 0)
			                            			height = " height=\""+rendition.getHeight()+"\"";
			                            		
			                            		String bitrate = "";
			                            		// Unlike the f4m and RSS outputs, the value is
			                            		// written without dividing by 1000.
			                            		if (rendition.getBitrateTotal() > 0)
			                            			bitrate = " system-bitrate=\""+(rendition.getBitrateTotal())+"\"";
			                            		
			                            		smil.append("\t\t\t<video"+name+bitrate+width+height+"/>\n");
			                            	}
			                			}
		                            	
			                			smil.append("\t\t</switch>\n");
			                			smil.append("\t</body>\n");
			                			smil.append("</smil>\n");
			                			
			                			respout = smil.toString();
			        				}
			                		else if (format.equalsIgnoreCase("rss.jwplayer"))
			        				{
			                			StringBuffer rss = new StringBuffer();
			                			
			                			rss.append("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:jwplayer=\"http://developer.longtailvideo.com/\">\n");
			                			rss.append("\t<channel>\n");
		                            	
			                			rss.append("\t\t<item>\n");
			                			rss.append("\t\t\t<title>"+StringEscapeUtils.escapeXml(filePlayName)+"</title>\n");
			                			rss.append("\t\t\t<description>"+StringEscapeUtils.escapeXml(filePlayName)+"</description>\n");
			                			rss.append("\t\t\t<jwplayer:streamer>"+StringEscapeUtils.escapeXml(protocol)+"://"+StringEscapeUtils.escapeXml(domain)+"/"+StringEscapeUtils.escapeXml(appName)+"/"+StringEscapeUtils.escapeXml(instanceName)+queryStr+"</jwplayer:streamer>\n");
			                			rss.append("\t\t\t<media:group>\n");
			                			
			                			MediaListSegment firstSegment = medialist.getFirstSegment();
			                			if (firstSegment != null)
			                			{
				                			List<MediaListRendition> renditions = firstSegment.getRenditions();
			                            	for(MediaListRendition rendition:renditions)
			                            	{
			                            		String name = "";
			                            		if(rendition.getName() != null)
			                            			name = " url=\""+rendition.getName()+"\"";
			                            		
			                            		String width = "";
			                            		String height = "";
			                            		if(rendition.getWidth() > 0)
			                            			width = " width=\""+rendition.getWidth()+"\"";
			                            		if(rendition.getHeight() > 0)
			                            			height = " height=\""+rendition.getHeight()+"\"";
			                            		
			                            		String bitrate = "";
			                            		if (rendition.getBitrateTotal() > 0)
			                            			bitrate = " bitrate=\""+(rendition.getBitrateTotal()/1000)+"\"";
			                            		
			                            		rss.append("\t\t\t\t<media:content"+name+bitrate+width+height+"/>\n");
			                            	}
			                			}
		                            	
			                			rss.append("\t\t\t</media:group>\n");
			                			rss.append("\t\t</item>\n");
			                			rss.append("\t</channel>\n");
			                			rss.append("</rss>");
			                			
			                			respout = rss.toString();
			        				}
			        				else
			        				{
			        					// Default output for "smil" and any other format value.
			        					respout = medialist.toSMILString();
			        				}
	                			}
	                		}
	                	}
                	}
    			}
    		}
    	}
        // Exceptions while writing are only logged; the response is left as it stands.
        try {
        	if (respout != null)
        	{
				resp.setHeader("Content-Type", respmime);
				resp.getOutputStream().write(respout.getBytes(StandardCharsets.UTF_8));
        	}
        	else
        	{
        		// Reached by every path that produced no body.
        		resp.setResponseCode(404);
        	}
        	
		} catch (Exception e) {
			logger.error("WrenchHTTPProviderMediaList.onHTTPRequest ", e);
		}
    }
}
