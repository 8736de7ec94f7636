/*
 * Parses an XML list into an insertion-ordered map from each province name to its city names. The
 * map is held by a single shared instance: getInstance creates it on first call. distroy drops it,
 * so the next getInstance returns an empty instance that needs initData again.
 */
package cn.galvalix.tuoguang.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProvincesAndCities {
	private static ProvincesAndCities mProvincesAndCities=null;
	public Map<String, ArrayList<String>> allProvincesAndCities=null;
	private ProvincesAndCities(){
		allProvincesAndCities=new LinkedHashMap<String, ArrayList<String>>();
	}
	public static ProvincesAndCities getInstance(){
		if(mProvincesAndCities==null){
			mProvincesAndCities=new ProvincesAndCities();
		}
		return mProvincesAndCities;
	}
	public  static void distroy(){
		mProvincesAndCities=null;
	}
	/**
	 * Every dict element under the root gives one entry: the text of its p child is the key, and
	 * the text of every c element under its array children goes into the list. A repeated province
	 * name replaces the earlier list, and a dict with no p is stored under a null key. Any parse
	 * error is printed and ends the loop, keeping entries already put.
	 */
	public void initData(InputStream inStream){
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(inStream);
			Element elePro = dom.getDocumentElement();
			NodeList items=elePro.getElementsByTagName("dict");
			for(int i=0;i<items.getLength();i++){
				Element dictEle=(Element)items.item(i);
				NodeList list=dictEle.getChildNodes();
				String pro=null;
				ArrayList<String> citysStr=new ArrayList<String>();
				for(int j=0;j<list.getLength();j++){
					Node node=list.item(j);

					 if (node.getNodeType() == Node.ELEMENT_NODE) {
						
						Element childNode=(Element)node;

						 if ("p".equals(childNode.getNodeName())) {
							pro=childNode.getFirstChild().getNodeValue();

						 } else if ("array".equals(childNode.getNodeName())) {

							NodeList citys=childNode.getElementsByTagName("c");

							 for(int k=0;k<citys.getLength();k++){

								 Element ci=(Element)citys.item(k);

								 citysStr.add(ci.getFirstChild().getNodeValue());

							 }
						}
					 }

				}

				allProvincesAndCities.put(pro, citysStr);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}
	}
	public void print(){
	}

}
