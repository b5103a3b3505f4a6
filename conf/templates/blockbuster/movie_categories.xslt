<?xml version="1.0" encoding="UTF-8"?>
<!-- The genres page: one category per genre link, its id the link's genre parameter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/">
    <categories>
      <xsl:for-each select="//ul[@class='genres']/li/a">
        <category>
          <id><xsl:value-of select="substring-after(@href, 'genre=')"/></id>
          <title><xsl:value-of select="normalize-space(.)"/></title>
        </category>
      </xsl:for-each>
    </categories>
  </xsl:template>
</xsl:stylesheet>
